/*
 * Handles the buttons on each row of the video player screen: like, follow, delete and comments.
 * Like and follow first need a user token; without one, the phone-binding screen opens and nothing
 * is sent. Each request runs on the IO scheduler, delivers on the main thread and is bound to the
 * activity's lifecycle. On success the MainTabData items are changed in place, rows are redrawn
 * through refresh or dropped through removeRow, and an RxBus event tells other screens. A failed
 * request leaves the rows as they were.
 */
package core.app.video.ui.other

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.core.base.bus.RxBus
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.MainTabData
import com.pridador.video.ui.customview.VideoCommentDialog
import com.pridador.video.ui.my.activity.UserProfileActivity
import com.pridador.video.ui.other.BindPhoneActivity
import com.pridador.video.ui.other.PlayVideoActivity
import com.pridador.video.ui.other.adapter.PlayVideoAdapter
import common.core.net.ResultCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** The player rows' buttons: like, follow the author, delete an own video, open the comments. */
class PlayItemListener(private val activity: PlayVideoActivity) : PlayVideoAdapter.OnPlayItemListener {

    override fun onLikeClick(item: MainTabData, position: Int) {
        if (activity.mUserToken.isEmpty()) {
            BindPhoneActivity.start(activity)
            return
        }
        // Toggle from the current state: a liked item (isLike 1) sends 0 and any other value sends
        // 1, so isLike 0 gives action 1.
        val action = if (item.isLike == 1) 0 else 1
        val major = hashMapOf<String, Any>("videoId" to item.videoId, "action" to action)
        // The item is only changed in onSuccess, so the button keeps its old state until the
        // server confirms.
        activity.api.likeVideo(activity.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(activity.bindToLifecycle())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    item.isLike = action
                    // The count moves one step with the new state: 10 likes with action 1 gives
                    // 11, and with action 0 gives 9.
                    item.likeNumber += if (action == 1) 1 else -1
                    refresh(item)
                    // kind 1 = liked, 0 = unliked (the liked list drops it).
                    RxBus.getInstance().post(PlayVideoActivity.CollectKey(item.videoId.toLong(), action))
                }

                override fun onError(e: HException) {
                }
            })
    }

    override fun onFocusClick(item: MainTabData, position: Int) {
        if (activity.mUserToken.isEmpty()) {
            BindPhoneActivity.start(activity)
            return
        }
        // Same toggle as likes, on isCollected: 1 sends unfollow (0) and any other value sends
        // follow (1).
        val action = if (item.isCollected == 1) 0 else 1
        // The author is identified by collectId, sent as a Long, together with its collectType.
        val major = hashMapOf<String, Any>(
            "collectId" to item.collectId.toLong(),
            "collectType" to item.collectType,
            "action" to action
        )
        activity.focusApi.handleFocus(activity.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(activity.bindToLifecycle())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // Every loaded video of that author shows the new state.
                    activity.adapter?.list?.filter { it.collectId == item.collectId && it.collectType == item.collectType }?.forEach {
                        it.isCollected = action
                        refresh(it)
                    }
                    // CollectParams carries the new follow state in its collectType slot (as its listeners read it).
                    RxBus.getInstance().post(UserProfileActivity.CollectParams(action, item.collectId.toLong()))
                }

                override fun onError(e: HException) {
                }
            })
    }

    override fun onDeleteClick(item: MainTabData, position: Int) {
        // Action 2 of updateVideoStatus removes the video; the row is only dropped once the server
        // confirms.
        val major = hashMapOf<String, Any>("videoId" to item.videoId, "action" to 2)
        activity.userApi.updateVideoStatus(activity.mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(activity.bindToLifecycle())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    removeRow(item)
                    // Other screens holding the same video id can drop it on this event.
                    RxBus.getInstance().post(PlayVideoActivity.DeleteVideoEvent(item.videoId.toLong()))
                }

                override fun onError(e: HException) {
                }
            })
    }

    override fun onCommentClick(item: MainTabData, position: Int) {
        // The video id goes into the dialog's arguments as a Long under "video_id";
        // "video_comments" is the fragment tag.
        val args = Bundle().apply { putLong("video_id", item.videoId.toLong()) }
        VideoCommentDialog().apply { arguments = args }.show(activity.supportFragmentManager, "video_comments")
    }

    // The "state" payload redraws the row's buttons only, never its player.
    private fun refresh(item: MainTabData) {
        // indexOf uses MainTabData equality; with no adapter or no match the index is -1 and
        // nothing is redrawn.
        val index = activity.adapter?.list?.indexOf(item) ?: -1
        if (index != -1) {
            activity.adapter?.notifyItemChanged(index, "state")
        }
    }

    // Drops a deleted video; the next one takes its page and plays, an emptied list closes the player.
    private fun removeRow(item: MainTabData) {
        val adapter = activity.adapter ?: return
        val index = adapter.list.indexOf(item)
        if (index == -1) return
        // The player is released first, while findPlayerAt can still reach that row.
        activity.findPlayerAt(index)?.release()
        adapter.list.removeAt(index)
        adapter.notifyItemRemoved(index)
        if (adapter.list.isEmpty()) {
            activity.finish()
            return
        }
        // Clamp to the new last index: with rows 0 to 2 playing row 2, deleting it leaves size 2
        // and playPosition 1; deleting row 1 while playing row 1 keeps 1, now the next video.
        activity.playPosition = minOf(activity.playPosition, adapter.list.size - 1)
        // Deferred with post so that the removal reaches the list's layout before the player at
        // that position is looked up.
        activity.findViewById<RecyclerView>(R.id.rv_play_list).post {
            activity.findPlayerAt(activity.playPosition)?.startPlayLogic()
        }
    }
}
