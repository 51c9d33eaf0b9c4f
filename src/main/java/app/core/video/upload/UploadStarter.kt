/*
 * Acts as the source of an Observable. It finds the waiting video of the user stored under the
 * "userInfo" preference, uploads the video file and then its cover to COS, and emits the record
 * once both are stored. UploadResultObserver then receives the record or the failure. Before any
 * upload starts, a controller is placed in the service's UploadSession so the service can stop the
 * run midway.
 */
package app.core.video.upload

import com.google.gson.Gson
import com.pridador.baselib.util.Preference
import com.pridador.video.bean.UserInfo
import com.pridador.video.upload.UploadVideoService
import com.pridador.video.upload.UserInfoTypeToken
import com.tencent.cos.xml.listener.CosXmlResultListener
import app.core.video.db.VideoEntity
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe

/** Uploads the stored user's waiting video and its cover, then emits the record with its key. */
class UploadStarter(private val service: UploadVideoService) : ObservableOnSubscribe<VideoEntity> {
    private val mUserInfo: String by Preference("userInfo", "", "userInfo")

    override fun subscribe(emitter: ObservableEmitter<VideoEntity>) {
        val user: UserInfo? = Gson().fromJson(mUserInfo, UserInfoTypeToken().type)
        // An empty preference parses to null, so a missing user and a user with no stored record
        // both end the run below without emitting.
        val video = user?.let { UploadVideoService.getVideoDao(service).findById(it.userId) }
        if (video == null) {
            UploadVideoService.uploading = false
            emitter.onComplete()
            return
        }
        // stop() cancels whichever upload uploadTask holds at that moment, video or cover, and
        // completes the stream without an item.
        service.uploadSession().controller = object : UploadSession.Controller {
            override fun stop() {
                service.uploadTask?.cancel()
                UploadVideoService.uploading = false
                emitter.onComplete()
            }
        }
        val cosXmlService = CosXmlFactory.create(service, "YOUR_SECRET_ID", "YOUR_SECRET_KEY", true)
        // Both keys share one name; for example, user 42 at 1000 ms gives video/42_1000.mp4 and
        // cover/42_1000.jpg.
        val name = "${video.userId}_${System.currentTimeMillis()}"
        val videoKey = "video/$name.mp4"
        service.uploadTask = cosXmlService.upload(videoKey, video.localPath, null, object : CosXmlResultListener {
            override fun onSuccess(cosPath: String) {
                // Reassigning uploadTask lets stop() reach the cover upload as well.
                service.uploadTask = cosXmlService.upload("cover/$name.jpg", video.tempPath, null, object : CosXmlResultListener {
                    override fun onSuccess(cosPath: String) {
                        // Only the video's key is kept on the record; the cover's key follows from
                        // the same name.
                        video.key = videoKey
                        emitter.onNext(video)
                        emitter.onComplete()
                    }

                    override fun onFail(e: Exception) {
                        // tryOnError does not hand the error to RxJava's global handler when the
                        // stream has already ended, for example after stop().
                        emitter.tryOnError(e)
                    }
                })
            }

            override fun onFail(e: Exception) {
                emitter.tryOnError(e)
            }
        })
    }
}
