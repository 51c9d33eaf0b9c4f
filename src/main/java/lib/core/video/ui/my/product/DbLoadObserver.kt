/*
 * Acts on the signed-in user's local video record once it has been read from the database. It
 * either resumes an upload that is still waiting or opens the camera to record a new video.
 */
package lib.core.video.ui.my.product

import android.content.Intent
import app.core.video.db.VideoEntity
import com.pridador.video.litecamera.LiteCameraActivity
import com.pridador.video.ui.my.fragment.MyProductFragment
import com.pridador.video.upload.UploadVideoService
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/** A video still waiting for upload (status 0) is sent again; otherwise the camera opens. */
class DbLoadObserver(private val fragment: MyProductFragment) : Observer<List<VideoEntity>> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: List<VideoEntity>) {
        // An empty list, or no record with status 0, gives null, and that opens the camera.
        val waiting = t.firstOrNull { it.status == 0 }
        val context = fragment.requireContext()
        if (waiting == null) {
            context.startActivity(Intent(context, LiteCameraActivity::class.java))
        } else {
            // The upload service receives the record's user id as the "user_id" extra.
            context.startService(Intent(context, UploadVideoService::class.java).putExtra("user_id", waiting.userId))
        }
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
