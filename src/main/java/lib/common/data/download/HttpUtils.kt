/*
 * Opens a ranged HTTP connection for downloads and deletes files by path.
 */
package lib.common.data.download

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object HttpUtils {

    // A GET of url from byte start on, with the given request headers.
    fun openConnection(url: String, start: Int, headers: HashMap<String, String>): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        // A positive start asks for the rest of the file: start 1024 sends "bytes=1024-", while 0
        // asks for all of it.
        if (start > 0) {
            connection.setRequestProperty("Range", "bytes=$start-")
        }
        // Caller headers are set last, so a header of the same name replaces Range.
        headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
        return connection
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }
}
