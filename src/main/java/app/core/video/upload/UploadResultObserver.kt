package app.core.video.upload

import app.core.video.db.VideoEntity
import com.pridador.video.upload.UploadVideoService
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** Saves the uploaded video on the server; a failed upload ends the run. */
class UploadResultObserver(private val service: UploadVideoService) : Observer<VideoEntity> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: VideoEntity) {
        UploadVideoService.uploadRecord(service, t)
    }

    override fun onError(e: Throwable) {
        UploadVideoService.uploading = false
    }

    override fun onComplete() {
    }
}
