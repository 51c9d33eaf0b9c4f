/*
 * Shows a dialog that lists the replies under one comment and lets the user add a reply.
 * onViewCreated must run first. It reads video_id, postId, collectId and reply_count from the
 * arguments, restores the stored user JSON and wires the list, footer, refresh and close
 * listeners. It then posts the first page request, whose results go to ReplyCallback.
 * showReplyDialog depends on the lifecycle provider, the ids and replyAdapter set up earlier; it
 * posts the typed reply and appends the returned item. Both requests run on the io scheduler,
 * deliver on the main thread and are dropped at ON_DESTROY.
 */
package com.pridador.video.ui.customview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.liaoinstan.springview.widget.SpringView
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.baselib.util.Preference
import com.pridador.video.R
import com.pridador.video.bean.ReplyList
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.other.adapter.ReplyAdapter
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleProvider
import app.core.video.api.ApiService
import common.core.app.ui.widget.BaseDialog
import common.core.app.ui.widget.CloseClickListener
import core.app.video.ui.dialog.InputDialog
import app.core.video.ui.widget.LoadMoreFooter as NoMoreFooter
import common.core.app.ui.widget.RefreshListener
import common.core.app.ui.widget.ReplyCallback
import common.core.net.RequestBody
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class CommentChildDialog : BaseDialog() {
	var videoId: Long? = null
	var postId: Int? = null
	var collectId: Int? = null
	/**
	 * Seeded from reply_count and raised by one for each reply that succeeds here; it is 0 when
	 * the argument is missing or not a number.
	 */
	var totalCount: Int = 0
	//当前页
	var pageIndex = 1
	var pageSize :Int = 50
	val api by lazy { ServiceLocator.create(ApiService::class.java) }
	/**
	 * Read through the Preference delegate and sent as the token with both the list request and
	 * the reply request.
	 */
	var mUserToken: String by Preference("userToken", "", "userInfo")
	var userInfo: UserInfo? = null
	var mUserInfo: String by Preference("userInfo", "", "userInfo")
	var lifecycleProvider: LifecycleProvider<Lifecycle.Event>? = null
	/**
	 * Paging body for the reply list, filled once in onViewCreated; the reply request builds its
	 * own map and leaves this one alone.
	 */
	val major by lazy { HashMap<String, Any>() }
	var replyDialog : InputDialog? = null
	/**
	 * lateinit: it must be assigned before a reply succeeds, or the append in onSuccess throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var replyAdapter : ReplyAdapter

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.dialog_comments_reply, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		lifecycleProvider = AndroidLifecycle.createLifecycleProvider(this)
		videoId = arguments?.getLong("video_id")
		postId = arguments?.getInt("postId")
		collectId = arguments?.getInt("collectId")
		val type = object : TypeToken<UserInfo>() {}.type
		// Gson returns null for an empty string, so with no stored user the uid sent below falls
		// back to 0.
		userInfo = Gson().fromJson<UserInfo>(mUserInfo, type)

		val mLayoutManager = LinearLayoutManager(requireContext())
		mLayoutManager.orientation = RecyclerView.VERTICAL
		val layoutDataRv = requireView().findViewById<RecyclerView>(R.id.tv_comments_reply)
		layoutDataRv.layoutManager = mLayoutManager
		val tvCommentCount = requireView().findViewById<TextView>(R.id.tv_comments_count)
		// The header shows the "reply_count" argument as passed; a reply sent here counts on from it.
		tvCommentCount.text = arguments?.getString("reply_count") + "条回复"
		totalCount = arguments?.getString("reply_count")?.toIntOrNull() ?: 0
		requireView().findViewById<SpringView>(R.id.sv_child_refresh).setEnableHeader(false)
		requireView().findViewById<SpringView>(R.id.sv_child_refresh).setFooter(
			NoMoreFooter("没有更多回复了"))
		requireView().findViewById<SpringView>(R.id.sv_child_refresh).setListener(RefreshListener(this))
		requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener(CloseClickListener(this))
		videoId?.let {
			major["videoId"] = it
			// The !! holds here because videoId and postId come from the same bundle. When the
			// bundle exists, getInt returns 0 for a missing key; when it is absent, videoId is
			// null and this block is skipped.
			major["postId"] = postId!!
			// The first request always asks for page 1 with pageSize entries, i.e. 50 replies.
			major["pageIndex"] = 1
			major["pageSize"] = pageSize
			major["uid"] = userInfo?.userId ?: 0L
			// request body is {"major": {...}} serialized as JSON
			val bodyMap = HashMap<String, Any>()
			bodyMap["major"] = major
			val content = Gson().toJson(bodyMap)
			api.postBody(mUserToken, RequestBody(content, null))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.compose(lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
				.subscribe(ReplyCallback(this))
		}
	}

	// Replies to the comment, naming the reply's author as the one replied to; the reply joins the list.
	fun showReplyDialog(reply: ReplyList) {
		replyDialog = InputDialog(requireContext(), R.style.dialog_center)
		replyDialog?.inputView?.hint = "回复" + reply.collectName
		replyDialog?.listener = object : InputDialog.OnInputListener {
			override fun onInput(s: String) {
				// This local map shadows the major field; the !! calls throw if onViewCreated left
				// videoId or postId null.
				val major = hashMapOf<String, Any>("videoId" to videoId!!, "content" to s, "postId" to postId!!, "toCollectId" to reply.collectId)
				api.replyComment(mUserToken, PostJsonBodyBuilder().add("major", major).build())
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.compose(lifecycleProvider!!.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
					.subscribe(object : ResultCallback<ReplyList>() {
						override fun onSuccess(data: ReplyList?) {
							// A null result returns early, changing neither the list nor the
							// count.
							replyAdapter.replies.add(data ?: return)
							replyAdapter.notifyItemInserted(replyAdapter.replies.size - 1)
							// Pre-increment stores the new count before showing it: a totalCount
							// of 12 displays as 13条回复.
							requireView().findViewById<TextView>(R.id.tv_comments_count).text = "${++totalCount}条回复"
						}

						override fun onError(e: HException) {
						}
					})
			}

			override fun dismiss() {
			}
		}
		replyDialog?.show()
	}

	override fun getHeight(): Int {
		// Leaves 600 pixels of the screen height uncovered; a 2340-pixel-tall screen gives 1740.
		return resources.displayMetrics.heightPixels - 600
	}

	companion object
}
