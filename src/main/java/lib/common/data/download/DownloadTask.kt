package lib.common.data.download

import com.pridador.video.upgrade.UpdateService

// Downloads the apk on a background thread and reports to the service: 0 = install, 2 = failed.
class DownloadTask(private val service: UpdateService, private val url: String) {

    fun start() {
        DownloadController.getInstance(service).downloading = true
        Thread {
            try {
                val apk = service.downloadApk(url)
                service.apkFile = apk
                // A null file was already reported as failed by downloadApk.
                if (apk != null) {
                    service.messageHandler.sendMessage(service.messageHandler.obtainMessage(0))
                }
            } catch (e: Exception) {
                service.messageHandler.sendMessage(service.messageHandler.obtainMessage(2))
            }
        }.start()
    }
}
