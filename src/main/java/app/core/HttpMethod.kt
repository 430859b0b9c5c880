/*
 * The two request methods, each carrying its HTTP verb string.
 */
package app.core

enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST")
}
