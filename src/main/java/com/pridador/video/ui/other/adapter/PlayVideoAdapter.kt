/*
 * Binds each page of a shared MainTabData list. A full bind sets up the player, the texts and four
 * click handlers. bindState then draws the like, follow and delete buttons by comparing the item's
 * collectId with the user id stored in the "userInfo" preference. Handlers read the holder's
 * position at click time, not the position it was bound at. A page that leaves the window has its
 * player released.
 */
package com.pridador.video.ui.other.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.video.bean.MainTabData
import kotlinx.android.synthetic.main.item_play_video.view.*

/**
 * Full-screen player pages. The buttons only report to playItemListener; after it has changed the
 * server and the item, it calls notifyItemChanged(position, "state"), which refreshes the buttons
 * and leaves the player alone.
 */
class PlayVideoAdapter(
    private val context: Context,
    val list: ArrayList<MainTabData>,
    private val showFocusIcon: Boolean
) : RecyclerView.Adapter<PlayVideoAdapter.PlayHolder>() {

    var playItemListener: OnPlayItemListener? = null
    // Defaults to -1 when no user id is stored.
    private val mUserAuid: Long by Preference("userAuid", -1L, "userInfo")

    override fun getItemCount() = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlayHolder(LayoutInflater.from(context).inflate(R.layout.item_play_video, parent, false))

    override fun onBindViewHolder(holder: PlayHolder, position: Int) {
        val item = list[position]
        holder.itemView.apply {
            normal_player.setUp(item.videoUrl, true, item.videoTitle)
            tv_author.text = "@${item.collectName}"
            tv_title.text = item.videoTitle
            tv_comment.text = item.commentNumber
            // Handlers are set again on every full bind. They capture the holder, not the
            // position.
            holder.onClick(tv_like) { data, p -> playItemListener?.onLikeClick(data, p) }
            holder.onClick(iv_focus) { data, p -> playItemListener?.onFocusClick(data, p) }
            holder.onClick(tv_delete) { data, p -> playItemListener?.onDeleteClick(data, p) }
            holder.onClick(tv_comment) { data, p -> playItemListener?.onCommentClick(data, p) }
        }
        bindState(holder, item)
    }

    override fun onBindViewHolder(holder: PlayHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // An empty payload list means a full rebind, which also sets up the player again.
            onBindViewHolder(holder, position)
        } else {
            // Any payload, not only "state", redraws just the buttons.
            bindState(holder, list[position])
        }
    }

    // A page that leaves the screen stops its video; it starts again when it is selected again.
    override fun onViewDetachedFromWindow(holder: PlayHolder) {
        holder.itemView.normal_player.release()
    }

    // Like count and icon, follow button and delete button.
    private fun bindState(holder: PlayHolder, item: MainTabData) {
        holder.itemView.apply {
            tv_like.text = item.likeNumber.toString()
            // isLike 1 selects the liked icon; any other value selects the default icon.
            val likeIcon = context.getDrawable(
                if (item.isLike == 1) R.drawable.img_video_like else R.drawable.img_like_default
            )!!
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size.
            likeIcon.setBounds(0, 0, likeIcon.minimumWidth, likeIcon.minimumHeight)
            tv_like.setCompoundDrawables(null, likeIcon, null, null)
            iv_focus.visibility =
                if (showFocusIcon && item.isCollected != 1 && item.collectId.toLong() != mUserAuid) View.VISIBLE else View.GONE
            tv_delete.visibility =
                if (item.collectId.toLong() == mUserAuid) View.VISIBLE else View.GONE
        }
    }

    // Reports the row's current position, which deletions above it may have shifted.
    private fun PlayHolder.onClick(view: View, action: (MainTabData, Int) -> Unit) {
        view.setOnClickListener {
            val current = bindingAdapterPosition
            // The position is NO_POSITION while the row is being removed or is not yet laid out,
            // and the click is ignored then.
            if (current != RecyclerView.NO_POSITION) action(list[current], current)
        }
    }

    class PlayHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnPlayItemListener {
        fun onLikeClick(item: MainTabData, position: Int)
        fun onFocusClick(item: MainTabData, position: Int)
        fun onDeleteClick(item: MainTabData, position: Int)
        fun onCommentClick(item: MainTabData, position: Int)
    }
}
