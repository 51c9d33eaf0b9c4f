package app.video.edit.cut

import com.pridador.video.litecamera.TCVideoCutActivity
import io.reactivex.rxjava3.functions.Consumer

/** Starts the cutter; it opens the same [source] itself (from the activity), so nothing is handed on. */
class CutStartConsumer(private val activity: TCVideoCutActivity, source: String?) : Consumer<Long> {
    override fun accept(t: Long) {
        activity.videoCutter.reloadThumbnail()
        activity.videoCutter.startPlay()
    }
}
