package lib.common.data.download

import android.content.Context

// Whether an update download is running (one per process).
class DownloadController private constructor() {

    @Volatile
    var downloading = false

    companion object {
        private val instance = DownloadController()

        fun getInstance(context: Context): DownloadController = instance
    }
}
