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
class LoadMoreListener(private val d: VideoCommentDialog) : SpringView.OnFreshListener {
    override fun onRefresh() {
    }

    override fun onLoadmore() {
        val major = hashMapOf<String, Any>(
            "videoId" to d.videoId!!,
            "pageIndex" to ++d.pageIndex,
            "pageSize" to d.pageSize,
            "uid" to (d.userInfo?.userId ?: 0L)
        )
        d.api.getCommentList(d.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(d.lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<ArrayList<CommentsList>>() {
                override fun onSuccess(data: ArrayList<CommentsList>?) {
                    val refresh = d.requireView().findViewById<SpringView>(R.id.sv_comment_refresh)
                    refresh.onFinishFreshAndLoad()
                    if (data.isNullOrEmpty()) {
                        refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                        return
                    }
                    d.commentAdapter?.list?.let {
                        val start = it.size
                        it.addAll(data)
                        d.commentAdapter?.notifyItemRangeInserted(start, data.size)
                    }
                }

                override fun onError(e: HException) {
                    // The same page is asked for again next time.
                    d.pageIndex--
                    d.requireView().findViewById<SpringView>(R.id.sv_comment_refresh).onFinishFreshAndLoad()
                }
            })
    }
}
