/*
 * An empty configuration type with no members or state.
 */
package app.config

class ApiConfiguration
