package common.core.app.ui.widget

import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.video.bean.ReplyList
import com.pridador.video.ui.customview.CommentChildDialog
import com.pridador.video.ui.other.adapter.ReplyAdapter
import common.core.net.ResultCallback

/** Shows the first page of replies to a comment. */
class ReplyCallback(private val d: CommentChildDialog) : ResultCallback<ArrayList<ReplyList>>() {
    override fun onSuccess(data: ArrayList<ReplyList>?) {
        // Replies to the comment's author (its collectId) go without the "回复 X:" prefix.
        d.replyAdapter = ReplyAdapter(d.requireContext(), data ?: arrayListOf(), d.collectId ?: 0)
        d.requireView().findViewById<RecyclerView>(R.id.tv_comments_reply).adapter = d.replyAdapter
    }

    override fun onError(e: HException) {
    }
}
