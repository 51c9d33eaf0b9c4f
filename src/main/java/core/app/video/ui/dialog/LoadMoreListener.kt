/*
 * Loads further pages of comments into a VideoCommentDialog on pull-up. onLoadmore advances the
 * dialog's shared pageIndex and appends a non-empty page to the adapter's list. An empty or null
 * page disables the footer, and a failure steps pageIndex back so the same page is asked for next
 * time. A page that arrives when no adapter exists is dropped.
 */
package core.app.video.ui.dialog

import androidx.lifecycle.Lifecycle
import app.core.video.ui.widget.LoadMoreFooter
import com.cylara.app.R
import com.liaoinstan.springview.widget.SpringView
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.CommentsList
import com.pridador.video.ui.customview.VideoCommentDialog
import common.core.net.ResultCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Pull-up loads the next page of comments; an empty page ends the list. */
class LoadMoreListener(private val dialog: VideoCommentDialog) : SpringView.OnFreshListener {
    /**
     * Pull-down does nothing; only pull-up is handled.
     */
    override fun onRefresh() {
    }

    override fun onLoadmore() {
        // videoId must be set, as !! throws otherwise, and a missing user sends uid 0. e.g.
        // pageIndex 1 becomes 2 before the request.
        val major = hashMapOf<String, Any>(
            "videoId" to dialog.videoId!!,
            "pageIndex" to ++dialog.pageIndex,
            "pageSize" to dialog.pageSize,
            "uid" to (dialog.userInfo?.userId ?: 0L)
        )
        dialog.api.getCommentList(dialog.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(dialog.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<ArrayList<CommentsList>>() {
                override fun onSuccess(data: ArrayList<CommentsList>?) {
                    val refresh = dialog.requireView().findViewById<SpringView>(R.id.sv_comment_refresh)
                    // The spinner stops before the result is checked, also for empty pages.
                    refresh.onFinishFreshAndLoad()
                    if (data.isNullOrEmpty()) {
                        refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                        // pageIndex keeps its advanced value when the list ends.
                        return
                    }
                    dialog.commentAdapter?.list?.let {
                        // New rows start after the existing ones, e.g. 30 comments plus a page of
                        // 10 inserts positions 30 to 39.
                        val start = it.size
                        it.addAll(data)
                        dialog.commentAdapter?.notifyItemRangeInserted(start, data.size)
                    }
                }

                // Server error codes and failed calls both come here. The list stays as it is.
                override fun onError(e: HException) {
                    // The same page is asked for again next time.
                    dialog.pageIndex--
                    dialog.requireView().findViewById<SpringView>(R.id.sv_comment_refresh).onFinishFreshAndLoad()
                }
            })
    }
}
