/*
 * Handles the reply to a posted comment on a VideoCommentDialog. The returned comment goes to the
 * top of the adapter's list; if no list exists yet, CommentListObserver starts one with it. A
 * VideoComments event carrying the sent text is then posted on RxBus.
 */
package core.app.video.ui.dialog

import androidx.recyclerview.widget.RecyclerView
import app.core.base.bus.RxBus
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.video.bean.CommentsList
import com.pridador.video.bean.VideoComments
import com.pridador.video.ui.customview.VideoCommentDialog
import common.core.net.ResultCallback

/** Puts the new comment on top of the list and announces it. */
class AddCommentObserver(private val dialog: VideoCommentDialog, private val content: String) : ResultCallback<CommentsList>() {
    override fun onSuccess(data: CommentsList?) {
        if (data != null) {
            val commentList = dialog.requireView().findViewById<RecyclerView>(R.id.tv_video_comments)
            val list = dialog.commentAdapter?.list
            if (list == null) {
                // No list was shown yet: start one with this comment.
                CommentListObserver(dialog, dialog.videoId!!).onSuccess(arrayListOf(data))
            } else {
                list.add(0, data)
                dialog.commentAdapter?.notifyItemInserted(0)
                // The rows below shift by one and rebind with their new positions, e.g. with 5
                // rows after the insert, positions 1 to 4 change.
                dialog.commentAdapter?.notifyItemRangeChanged(1, list.size - 1)
                commentList.scrollToPosition(0)
            }
        }
        // Posted even when the payload is null.
        RxBus.getInstance().post(VideoComments(content))
    }

    /**
     * A failed post changes nothing and posts no event.
     */
    override fun onError(e: HException) {
    }
}
