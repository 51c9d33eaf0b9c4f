package lib.common.data.download

import com.pridador.video.upgrade.UpdateService

// Downloads the apk on a background thread and reports to the service: 0 = install, 2 = failed.
class DownloadTask(private val s: UpdateService, private val url: String) {

    fun start() {
        DownloadController.getInstance(s).downloading = true
        Thread {
            try {
                val apk = s.downloadApk(url)
                s.apkFile = apk
                // A null file was already reported as failed by downloadApk.
                if (apk != null) {
                    s.messageHandler.sendMessage(s.messageHandler.obtainMessage(0))
                }
            } catch (e: Exception) {
                s.messageHandler.sendMessage(s.messageHandler.obtainMessage(2))
            }
        }.start()
    }
}
