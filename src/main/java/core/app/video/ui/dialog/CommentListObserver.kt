/*
 * Builds the comment list of a VideoCommentDialog from a fetched page and turns the rows' taps
 * into actions. onSuccess wraps the page in a CommentAdapter, stores it on the dialog and sets it
 * on the RecyclerView. Like and delete call the server, then change that same list in place and
 * notify the adapter. A row tap opens the dialog's reply box, and the replies row opens a
 * CommentChildDialog for that comment. AddCommentObserver also calls onSuccess with a one-item
 * list when the first comment is posted.
 */
package core.app.video.ui.dialog

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.CommentsList
import com.pridador.video.ui.customview.CommentChildDialog
import com.pridador.video.ui.customview.VideoCommentDialog
import com.pridador.video.ui.other.adapter.CommentAdapter
import common.core.net.ResultCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Shows the first page of comments and handles the rows' like, reply, delete and replies taps. */
class CommentListObserver(private val dialog: VideoCommentDialog, private val videoId: Long) :
    ResultCallback<ArrayList<CommentsList>>() {

    override fun onSuccess(data: ArrayList<CommentsList>?) {
        // A null page shows an empty list.
        val list = data ?: arrayListOf()
        val commentList = dialog.requireView().findViewById<RecyclerView>(R.id.tv_video_comments)
        dialog.commentAdapter = CommentAdapter(dialog.requireContext(), list, videoId).also {
            it.listener = object : CommentAdapter.OnCommentClickListener {
                override fun onItemClick(comment: CommentsList, pos: Int, type: Int) {
                    // type 0 is a plain row tap, which opens the reply box; every other type
                    // deletes the comment.
                    if (type == 0) {
                        dialog.showReplyDialog(true, comment, pos)
                    } else {
                        deleteComment(list, comment)
                    }
                }

                override fun onLikeClick(comment: CommentsList, pos: Int) {
                    likeComment(list, comment)
                }

                override fun onReplyClick(comment: CommentsList, pos: Int) {
                    // The child dialog gets the video id, the comment's postId, its author's
                    // collectId and its reply count as arguments.
                    val args = Bundle().apply {
                        putLong("video_id", videoId)
                        putInt("postId", comment.postId)
                        putInt("collectId", comment.collectId)
                        putString("reply_count", comment.commentNumber)
                    }
                    // Shown on the comment dialog's child fragment manager under the tag
                    // "comment_reply".
                    CommentChildDialog().apply { arguments = args }.show(dialog.childFragmentManager, "comment_reply")
                }
            }
        }
        commentList.adapter = dialog.commentAdapter
    }

    /**
     * A failed first page leaves commentAdapter unset, so LoadMoreListener then has no list to
     * append to.
     */
    override fun onError(e: HException) {
    }

    private fun likeComment(list: ArrayList<CommentsList>, comment: CommentsList) {
        // Toggles the like: isLike 1 sends action 0 (unlike), and any other value sends 1.
        val action = if (comment.isLike == 1) 0 else 1
        val major = hashMapOf<String, Any>("postId" to comment.postId, "action" to action)
        dialog.api.likeComment(dialog.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(dialog.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // Local state changes only after the server accepts. e.g. "7" likes becomes
                    // "8" on like and "6" on unlike, and a count that is not a number is read as
                    // 0.
                    comment.isLike = action
                    comment.getLikeNumber = ((comment.getLikeNumber.toIntOrNull() ?: 0) + if (action == 1) 1 else -1).toString()
                    // The payload refreshes only the like icon and count.
                    dialog.commentAdapter?.notifyItemChanged(list.indexOf(comment), "like")
                }

                // A failed like changes nothing and shows no message.
                override fun onError(e: HException) {
                }
            })
    }

    private fun deleteComment(list: ArrayList<CommentsList>, comment: CommentsList) {
        val major = hashMapOf<String, Any>("postId" to comment.postId)
        dialog.api.deleteComment(dialog.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(dialog.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // The position is looked up when the response arrives, since earlier deletions
                    // may have shifted the row.
                    val index = list.indexOf(comment)
                    list.removeAt(index)
                    dialog.commentAdapter?.notifyItemRemoved(index)
                    // Rows bind their position into their click handlers, so the ones below rebind.
                    dialog.commentAdapter?.notifyItemRangeChanged(index, list.size - index)
                }

                // A failed delete keeps the row and shows no message.
                override fun onError(e: HException) {
                }
            })
    }
}
