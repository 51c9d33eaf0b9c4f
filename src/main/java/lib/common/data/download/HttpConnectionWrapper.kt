/*
 * Wraps an HttpURLConnection, passing on its response code and disconnect.
 */
package lib.common.data.download

import java.net.HttpURLConnection

class HttpConnectionWrapper(val connection: HttpURLConnection) {

    fun responseCode(): Int = connection.responseCode

    fun disconnect() {
        connection.disconnect()
    }
}
