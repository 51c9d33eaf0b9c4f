package common.core.net

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okio.BufferedSink

/**
 * A JSON request body; a null content type means application/json in UTF-8.
 */
class RequestBody(json: String, contentType: MediaType?) : okhttp3.RequestBody() {

    private val bytes = json.toByteArray(Charsets.UTF_8)
    private val mediaType = contentType ?: "application/json; charset=utf-8".toMediaType()

    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(bytes)
    }
}
