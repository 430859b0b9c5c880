/*
 * Opens an HTTPS connection set up for JSON requests and responses, with 10 s connect and read
 * timeouts. It adds user agent, account and channel key headers taken from Analytics. The caller
 * gets the unconnected connection back and is responsible for writing any body and reading the
 * response.
 */
package app.core

import android.content.pm.PackageManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class JsonHttpConnector {
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun openJsonConnection(urlString: String, methodOfRequest: HttpMethod): HttpURLConnection {
        val url = URL(urlString)
        val analytics = Analytics()
        // The cast requires the URL to be https; any other scheme fails here with a
        // ClassCastException.
        val connection = url.openConnection() as HttpsURLConnection
        connection.requestMethod = methodOfRequest.value
        // A server that takes the connection but never answers fails the request after 10 s.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", analytics.getUserAgent())
        connection.setRequestProperty("Cordial-AccountKey", "" + analytics.getAccountKey())
        connection.setRequestProperty("Cordial-ChannelKey", "" + analytics.getChannelKey())
        // The Authorization header is added only when the token is non-empty, so requests without
        // a token carry no bearer header.
        if (analytics.getAuthToken() != "") {
            connection.setRequestProperty("Authorization", "Bearer ${analytics.getAuthToken()}")
        }

        return connection
    }
}
