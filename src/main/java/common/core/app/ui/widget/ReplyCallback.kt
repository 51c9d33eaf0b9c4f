/*
 * Builds the reply list of a CommentChildDialog from a fetched page and wires each row's like,
 * delete and tap. onSuccess creates a ReplyAdapter over the page's list, stores it as the dialog's
 * replyAdapter and sets it on the RecyclerView. The row handlers then change that same list in
 * place and notify the adapter. RefreshListener also calls onSuccess directly when no adapter is
 * shown yet. Every request uses the dialog's api, token and lifecycle provider and stops at
 * ON_DESTROY.
 */
package common.core.app.ui.widget

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.ReplyList
import com.pridador.video.ui.customview.CommentChildDialog
import com.pridador.video.ui.other.adapter.ReplyAdapter
import common.core.net.ResultCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import lib.common.base.widget.toast.ToastHelper

/** Shows the first page of replies to a comment and handles the rows' reply, like and delete taps. */
class ReplyCallback(private val dialog: CommentChildDialog) : ResultCallback<ArrayList<ReplyList>>() {
    override fun onSuccess(data: ArrayList<ReplyList>?) {
        // A null page shows an empty list, so every successful call leaves an adapter in place.
        val list = data ?: arrayListOf()
        // Replies to the comment's author (its collectId) go without the "回复 X:" prefix.
        dialog.replyAdapter = ReplyAdapter(dialog.requireContext(), list, dialog.collectId ?: 0).also {
            // The handlers capture this list, which is the one the adapter shows, so their
            // in-place edits match the rows.
            it.listener = object : ReplyAdapter.ReplyItemListener {
                override fun onLikeClick(item: ReplyList, position: Int) {
                    likeReply(list, item)
                }

                override fun onDeleteClick(item: ReplyList, position: Int, outerPosition: Int) {
                    deleteReply(list, item)
                }

                override fun onItemClick(item: ReplyList, position: Int) {
                    // Tapping a row opens the dialog's reply box for that reply.
                    dialog.showReplyDialog(item)
                }
            }
        }
        // This replaces any adapter set before, e.g. when RefreshListener builds one after a
        // failed first page.
        dialog.requireView().findViewById<RecyclerView>(R.id.tv_comments_reply).adapter = dialog.replyAdapter
    }

    /**
     * A failed first page leaves replyAdapter unset and the list empty.
     */
    override fun onError(e: HException) {
    }

    private fun likeReply(list: ArrayList<ReplyList>, reply: ReplyList) {
        // Toggles the like: isLike 1 sends action 0 (unlike), and any other value sends 1.
        val action = if (reply.isLike == 1) 0 else 1
        val major = hashMapOf<String, Any>("postId" to reply.postId, "action" to action)
        dialog.api.likeComment(dialog.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(dialog.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // Local state changes only after the server accepts. e.g. "7" likes becomes
                    // "8" on like and "6" on unlike, and a count that is not a number is read as
                    // 0.
                    reply.isLike = action
                    reply.getLikeNumber = ((reply.getLikeNumber.toIntOrNull() ?: 0) + if (action == 1) 1 else -1).toString()
                    // The payload refreshes only the like icon and count.
                    dialog.replyAdapter.notifyItemChanged(list.indexOf(reply), "like")
                }

                override fun onError(e: HException) {
                }
            })
    }

    private fun deleteReply(list: ArrayList<ReplyList>, reply: ReplyList) {
        val major = hashMapOf<String, Any>("postId" to reply.postId)
        dialog.api.deleteComment(dialog.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(dialog.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // The position is looked up when the response arrives, since earlier deletions
                    // may have shifted the row.
                    val index = list.indexOf(reply)
                    list.removeAt(index)
                    dialog.replyAdapter.notifyItemRemoved(index)
                    // Rows bind their position into their click handlers, so the ones below rebind.
                    dialog.replyAdapter.notifyItemRangeChanged(index, list.size - index)
                }

                override fun onError(e: HException) {
                    // Only delete failures are shown to the user; like failures are silent.
                    ToastHelper.show(dialog.requireContext(), e.responseMessage)
                }
            })
    }
}
