/*
 * Loads further pages of replies into a CommentChildDialog when the user pulls up its SpringView.
 * onLoadmore advances the dialog's shared pageIndex before sending. A non-empty result is appended
 * to the ReplyAdapter already on the RecyclerView; if there is none, the page goes to
 * ReplyCallback to build one. An empty or null page disables the load-more footer, and a failure
 * steps pageIndex back.
 */
package common.core.app.ui.widget

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import app.core.video.ui.widget.LoadMoreFooter
import com.cylara.app.R
import com.liaoinstan.springview.widget.SpringView
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.ReplyList
import com.pridador.video.ui.customview.CommentChildDialog
import com.pridador.video.ui.other.adapter.ReplyAdapter
import common.core.net.ResultCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Pull-up loads the next page of replies; an empty page ends the list. */
class RefreshListener(private val dialog: CommentChildDialog) : SpringView.OnFreshListener {
    /**
     * Pull-down does nothing; only pull-up is handled.
     */
    override fun onRefresh() {
    }

    override fun onLoadmore() {
        // videoId and postId must be set, as !! throws otherwise, and a missing user sends uid 0.
        // The prefix increment stores the new page in the dialog first, e.g. from 1 the request
        // asks for page 2.
        val major = hashMapOf<String, Any>(
            "videoId" to dialog.videoId!!,
            "postId" to dialog.postId!!,
            "pageIndex" to ++dialog.pageIndex,
            "pageSize" to dialog.pageSize,
            "uid" to (dialog.userInfo?.userId ?: 0L)
        )
        dialog.api.postBody(dialog.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(dialog.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<ArrayList<ReplyList>>() {
                override fun onSuccess(data: ArrayList<ReplyList>?) {
                    val refresh = dialog.requireView().findViewById<SpringView>(R.id.sv_child_refresh)
                    // The spinner stops before the result is checked, also for empty pages.
                    refresh.onFinishFreshAndLoad()
                    if (data.isNullOrEmpty()) {
                        // Null and empty pages both end the list, and pageIndex keeps its advanced
                        // value.
                        refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                        return
                    }
                    // The RecyclerView is asked, as replyAdapter stays unset when the first page failed.
                    val adapter = dialog.requireView().findViewById<RecyclerView>(R.id.tv_comments_reply).adapter as? ReplyAdapter
                    if (adapter == null) {
                        ReplyCallback(dialog).onSuccess(data)
                    } else {
                        // New rows start after the existing ones, e.g. 20 replies plus a page of
                        // 10 inserts positions 20 to 29.
                        val start = adapter.replies.size
                        adapter.replies.addAll(data)
                        adapter.notifyItemRangeInserted(start, data.size)
                    }
                }

                // Server error codes and failed calls both come here. The spinner stops and the
                // list stays as it is.
                override fun onError(e: HException) {
                    // The same page is asked for again next time.
                    dialog.pageIndex--
                    dialog.requireView().findViewById<SpringView>(R.id.sv_child_refresh).onFinishFreshAndLoad()
                }
            })
    }
}
