package core.app.video.ui.dialog

import com.pridador.http.HException
import com.pridador.video.bean.CommentsList
import com.pridador.video.bean.ReplyList
import com.pridador.video.ui.customview.VideoCommentDialog
import common.core.net.ResultCallback

/** A sent reply raises the comment's reply count; the full rebind shows its replies row. */
class ReplyCommentObserver(
    private val dialog: VideoCommentDialog,
    private val comment: CommentsList,
    private val position: Int
) : ResultCallback<ReplyList>() {
    override fun onSuccess(data: ReplyList?) {
        comment.commentNumber = ((comment.commentNumber.toIntOrNull() ?: 0) + 1).toString()
        dialog.commentAdapter?.notifyItemChanged(position)
    }

    override fun onError(e: HException) {
    }
}
