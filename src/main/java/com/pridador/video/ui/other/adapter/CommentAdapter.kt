/*
 * Binds a list of video comments to rows of item_video_comment and reports taps on them to an
 * optional OnCommentClickListener. All binding happens in the three-argument onBindViewHolder,
 * while the two-argument overload is left empty. An empty payload list triggers a full bind of the
 * avatar, name, text, time, like state and reply row. A non-empty payload refreshes only the like
 * icon and count. Every callback receives the CommentsList object and the position captured when
 * the row was bound.
 */
package com.pridador.video.ui.other.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.video.bean.CommentsList
import com.pridador.imageload.load
import kotlinx.android.synthetic.main.item_video_comment.view.*
import com.pridador.video.application.MeiShiApplication

class CommentAdapter(
    private var context: Context,
    var list: ArrayList<CommentsList>,
    private var videoId: Long
) :
    RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {

    // avatar size: 30dp in pixels
    private val headerWidth: Int by lazy {
        (MeiShiApplication.instance.resources.displayMetrics.density * 30f + 0.5f).toInt()
    }

    /**
     * This is null until the host sets it. The safe calls below make taps do nothing while it is
     * unset.
     */
    var listener: OnCommentClickListener? = null

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.item_video_comment, parent, false)
        return CommentViewHolder(view)
    }

    /**
     * This overload is intentionally empty, because the payload overload below does all of the
     * binding.
     */
    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
    }


    override fun onBindViewHolder(
        holder: CommentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The base implementation forwards to the empty two-argument overload, so this call has no
        // visible effect.
        super.onBindViewHolder(holder, position, payloads)

        // An empty list means a full bind. A non-empty list comes from notifyItemChanged with a
        // payload, and in that case only the like widget is redrawn.
        if (payloads.isEmpty()) {
            // The `comment` label lets the click lambdas pass this list element itself, rather
            // than the view that `run` makes the receiver.
            list[position].run comment@{
                holder.itemView.run {
                    iv_user_photo.load(collectAvatar, headerWidth, headerWidth)
                    tv_user_name.text = collectName
                    tv_user_comment.text = content
                    tv_comment_time.text = createTime
                    tv_comment_like.text = getLikeNumber

                    if (isLike == 1) {
                        //点过赞了
                        val drawable =
                            context.getDrawable(R.drawable.img_video_like)!!
                        // setCompoundDrawables draws a drawable at its existing bounds, so they
                        // are set to its intrinsic minimum size here. Passing the drawable as the
                        // second argument places the icon above the count text.
                        drawable.setBounds(
                            0,
                            0,
                            drawable.minimumWidth,
                            drawable.minimumHeight
                        )
                        tv_comment_like.setCompoundDrawables(null, drawable, null, null)
                    } else {
                        //没点过赞
                        val drawable =
                            context.getDrawable(R.drawable.img_like_default)!!
                        drawable.setBounds(
                            0,
                            0,
                            drawable.minimumWidth,
                            drawable.minimumHeight
                        )
                        tv_comment_like.setCompoundDrawables(null, drawable, null, null)
                    }

                    tv_comment_like.setOnClickListener {
                        listener?.onLikeClick(this@comment, position)
                    }

                    // The reply count is compared as a string. Only the exact value "0" hides the
                    // reply row, and any other value shows it with that count inserted into the
                    // label.
                    if ("0" == commentNumber) {
                        layout_comment_reply.visibility = View.GONE
                    } else {
                        layout_comment_reply.visibility = View.VISIBLE
                        tv_reply_count.text = "展开${commentNumber}条回复"

                        layout_comment_reply.setOnClickListener {
                            listener?.onReplyClick(this@comment, position)
                        }
                    }

                    // A tap on the whole row reports type 0.
                    setOnClickListener {
                        listener?.onItemClick(this@comment, position, 0)
                    }

                    // A tap on the delete view reports type 1 through the same callback.
                    tv_del_comment.setOnClickListener {
                        listener?.onItemClick(this@comment, position, 1)
                    }
                }
            }
        } else {
            holder.itemView.run {
                // This path updates only the like icon and count. The other fields keep the values
                // set by the last full bind.
                val comment = list[position]
                if (comment.isLike == 1) {
                    //点过赞了
                    val drawable =
                        context.getDrawable(R.drawable.img_video_like)!!
                    drawable.setBounds(
                        0,
                        0,
                        drawable.minimumWidth,
                        drawable.minimumHeight
                    )
                    tv_comment_like.setCompoundDrawables(null, drawable, null, null)
                    tv_comment_like.text = comment.getLikeNumber
                } else {
                    //没点过赞
                    val drawable =
                        context.getDrawable(R.drawable.img_like_default)!!
                    drawable.setBounds(
                        0,
                        0,
                        drawable.minimumWidth,
                        drawable.minimumHeight
                    )
                    tv_comment_like.setCompoundDrawables(null, drawable, null, null)
                    tv_comment_like.text = comment.getLikeNumber
                }
            }
        }
    }

    /**
     * The holder stores no view references. Child views are looked up through the synthetic
     * properties on itemView.
     */
    inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnCommentClickListener {
        /**
         * The type argument is 0 for a tap on the row and 1 for a tap on the delete view.
         */
        fun onItemClick(comment: CommentsList, pos: Int, type: Int)
        fun onLikeClick(comment: CommentsList, pos: Int)
        fun onReplyClick(comment: CommentsList, pos: Int)
    }
}
