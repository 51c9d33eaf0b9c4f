/*
 * Handles the server's answer to saving an uploaded video's record. On success it sets status 1,
 * stores the record through the video DAO and posts UploadedEvent on RxBus. Either way the run
 * ends with UploadVideoService.uploading cleared.
 */
package app.core.video.upload

import app.core.base.bus.RxBus
import app.core.video.db.VideoEntity
import com.pridador.http.HException
import com.pridador.video.ui.other.UploadVideoActivity
import com.pridador.video.upload.UploadVideoService
import common.core.net.ResultCallback

/** Marks the record saved (status 1) once the server has it, and tells the product list. */
class UploadRecordObserver(private val service: UploadVideoService, private val video: VideoEntity) : ResultCallback<Any>() {
    override fun onSuccess(data: Any?) {
        video.status = 1
        UploadVideoService.getVideoDao(service).insert(video)
        RxBus.getInstance().post(UploadVideoActivity.UploadedEvent())
        UploadVideoService.uploading = false
    }

    /**
     * A refused save leaves the record's status as it was and only resets the running flag.
     */
    override fun onError(e: HException) {
        UploadVideoService.uploading = false
    }
}
