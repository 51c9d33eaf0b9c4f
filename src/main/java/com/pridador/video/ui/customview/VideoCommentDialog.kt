/*
 * Shows a comment panel for one video: it loads the video's comments when its view is created and
 * lets the user post a new comment or reply to an existing one. The video id comes from the
 * fragment arguments, and the token and the serialized user record come from stored preferences.
 * Every request fills the shared major map, wraps it in a JSON body, runs on the IO scheduler,
 * delivers its result on the main thread and is bound to ON_DESTROY. Results go to separate
 * observer classes that receive this dialog. onViewCreated must run before showReplyDialog,
 * because it sets lifecycleProvider and videoId, which the posting paths force-unwrap.
 */
package com.pridador.video.ui.customview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.liaoinstan.springview.widget.SpringView
import com.cylara.app.R as AppR
import com.pridador.baselib.util.Preference
import com.pridador.video.R
import com.pridador.video.bean.CommentsList
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.other.adapter.CommentAdapter
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleProvider

import common.core.net.RequestBody
import common.core.net.ServiceLocator
import app.core.video.api.ApiService
import core.app.video.ui.dialog.AddCommentObserver
import common.core.app.ui.widget.BaseDialog
import app.core.video.ui.widget.LoadMoreFooter as CommentFooter
import core.app.video.ui.dialog.CommentListObserver
import core.app.video.ui.dialog.InputDialog
import core.app.video.ui.dialog.LoadMoreListener
import core.app.video.ui.dialog.ReplyCommentObserver

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.HashMap


class VideoCommentDialog : BaseDialog() {
    companion object {

    }

    /**
     * Created on first use, so each dialog instance holds one service proxy.
     */
    val api by lazy { ServiceLocator.create(ApiService::class.java) }
    /**
     * Both values are read through the Preference delegate from the userInfo store, defaulting to
     * an empty string; the token is passed as the first argument of every API call.
     */
    val mUserToken by Preference("userToken", "", "userInfo")
    val mUserInfo by Preference("userInfo", "", "userInfo")
    var userInfo : UserInfo? = null
    var lifecycleProvider : LifecycleProvider<Lifecycle.Event>? = null
    var videoId : Long? = null
    var commentCount = 0

    var commentAdapter : CommentAdapter? = null
    var replyDialog : InputDialog? = null
    var pageIndex = 1
    var pageSize = 50

    /**
     * Reused by every request, so each path clears it first; otherwise keys from an earlier
     * request, such as postId after a reply, would leak into the next body.
     */
    val major : HashMap<String, Any> by lazy {
        HashMap()
    }

    /**
     * The dialog is 600 px shorter than the screen, e.g. a 2400 px tall display gives a 1800 px
     * dialog.
     */
    override fun getHeight(): Int {
        return resources.displayMetrics.heightPixels - 600
    }

    class UserInfoToken : TypeToken<UserInfo>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return(inflater.inflate(AppR.layout.dialog_comments, container, false))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleProvider = AndroidLifecycle.createLifecycleProvider(this)
        // Bundle.getLong returns 0 when the key is missing, so videoId is null only when there are
        // no arguments, and in that case no list request is sent.
        videoId = arguments?.getLong("video_id")
        val type = UserInfoToken().type
        userInfo = Gson().fromJson(mUserInfo, type)
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val commentList = requireView().findViewById<RecyclerView>(R.id.tv_video_comments)
        commentList.layoutManager = layoutManager
        // The cast expects the RecyclerView's default animator; turning off change animations
        // keeps rows from flashing when an item is updated in place.
        val animation = commentList.itemAnimator as SimpleItemAnimator
        animation.supportsChangeAnimations = false
        val refresh = requireView().findViewById<SpringView>(R.id.sv_comment_refresh)
        // With the header disabled, only the footer side of the SpringView is active; the listener
        // is handed this dialog.
        refresh.setEnableHeader(false)
        refresh.setFooter(CommentFooter("没有更多评论了"))
        refresh.setListener(LoadMoreListener(this))
        // Both click targets share one listener class and are told apart by the integer code
        // passed with this dialog.
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener(DialogClickListener(0, this))
        requireView().findViewById<RelativeLayout>(R.id.rl_comment).setOnClickListener(DialogClickListener(1, this))
        videoId?.let {
            major.clear()
            major["videoId"] = it
            major["pageIndex"] = 1
            major["pageSize"] = pageSize
            // Falls back to 0 when no user record was parsed or it has no userId.
            major["uid"] = userInfo?.userId ?: 0L
            // the parameters are sent as JSON under the "major" key
            val body = HashMap<String, Any>()
            body["major"] = major
            val content = Gson().toJson(body)
            // bindUntilEvent disposes the subscription once the dialog reaches ON_DESTROY, so the
            // observer is not called after the view is gone; the observer also receives the video
            // id.
            api.getCommentList(mUserToken, RequestBody(content, null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                .subscribe(CommentListObserver(this, it))
        }
    }

    fun showReplyDialog(
        isReply: Boolean,
        comment: CommentsList?,
        position: Int
    ) {
        // Any earlier input dialog is dismissed and dropped, so the new one's listener captures
        // the current isReply, comment and position; after this block the following null check
        // always passes.
        if (replyDialog != null) {
            if (replyDialog!!.isShowing) replyDialog!!.dismiss()
            replyDialog!!.cancel()
            replyDialog = null
        }
        if (replyDialog == null) {
            replyDialog = InputDialog(requireContext(), AppR.style.dialog_center)
            if (isReply) {
                // The hint is set only in reply mode, so a dialog for a fresh comment keeps the
                // layout's default hint.
                replyDialog?.inputView?.hint = "回复" + comment?.collectName
            }
            replyDialog?.listener = object : InputDialog.OnInputListener {
                override fun onInput(s: String) {
                    if (isReply) {
                        // In reply mode a null comment sends nothing; videoId!! throws if
                        // onViewCreated found no id.
                        comment?.let {
                        major.clear()
                        major["videoId"] = videoId!!
                        major["content"] = s
                        major["postId"] = it.postId
                        major["toCollectId"] = it.collectId
                        major["type"] = 0
                        val body = HashMap<String, Any>()
                        body["major"] = major
                        val content = Gson().toJson(body)
                        // The reply observer gets the target comment and its list position.
                        api.replyComment(mUserToken, RequestBody(content, null))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                            .subscribe(ReplyCommentObserver(this@VideoCommentDialog, it, position))
                        }
                    } else {
                        major.clear()
                        major["videoId"] = videoId!!
                        major["content"] = s
                        val body = HashMap<String, Any>()
                        body["major"] = major
                        val content = Gson().toJson(body)
                        // The observer receives the submitted text itself.
                        api.postComment(mUserToken, RequestBody(content, null))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                            .subscribe(AddCommentObserver(this@VideoCommentDialog, s))
                    }
                }

                override fun dismiss() {

                }
            }
        }
        replyDialog?.show()
    }
}
