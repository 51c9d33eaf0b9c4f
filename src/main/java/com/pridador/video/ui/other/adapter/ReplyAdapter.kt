/*
 * Binds a list of ReplyList entries into rows inflated from item_comment_reply, showing avatar,
 * name, reply text, time and like state. All row filling happens in the payload-aware
 * onBindViewHolder. A call with no payloads draws the whole row, while any payload redraws only
 * the like icon and count. The like text, the row and the delete text each get their own
 * ReplyClick, built with a distinct code, the position, this adapter and the item. headerWidth
 * sizes the avatar and is computed once, on the first full bind.
 */
package com.pridador.video.ui.other.adapter

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylara.app.R
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.R.id
import com.pridador.video.bean.ReplyList

import com.pridador.imageload.load
import base.util.display.helper.DisplayHelper


class ReplyAdapter(private var context: Context, var replies: ArrayList<ReplyList>, var userId: Int) :
    RecyclerView.Adapter<ReplyAdapter.ReplyHolder>() {

    /**
     * Avatar size in pixels is 30 dp times screen density, plus 0.5 so toInt rounds to nearest; at
     * density 3.0 that is 90.5, giving 90. The DisplayHelper singleton is created under a lock
     * with a second null check, so two threads cannot both construct it. It throws
     * IllegalStateException if MeiShiApplication.instance is null.
     */
    private val headerWidth by lazy {
        // Lazily creates the shared DisplayHelper from the base application context
        if (DisplayHelper.instance == null) {
            synchronized(DisplayHelper::class) {
                if (DisplayHelper.instance == null) {
                    val appContext = MeiShiApplication.instance
                        ?: throw IllegalStateException("context == null")
                    DisplayHelper.instance = DisplayHelper(appContext)
                }
            }
        }
        (30 * DisplayHelper.instance!!.getApplication().resources.displayMetrics.density
                + 0.5f).toInt()
    }

    var listener: ReplyItemListener? = null



    override fun getItemCount(): Int {
        return replies.size
    }

    /**
     * Left empty: the three-argument overload below fills every row, and its super call lands
     * here.
     */
    override fun onBindViewHolder(holder: ReplyHolder, position: Int) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReplyHolder {
        return ReplyHolder(LayoutInflater.from(context).inflate(R.layout.item_comment_reply, parent, false))
    }


    override fun onBindViewHolder(holder: ReplyHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        // An empty payload list means a full bind. A non-empty one, as from notifyItemChanged with
        // a payload, takes the branch that touches only the like view.
        if (payloads.isEmpty()) {
            val item = replies[position]
            val itemView = holder.itemView
            itemView.findViewById<ImageView>(id.iv_user_photo).load(
                item.collectAvatar,
                headerWidth,
                headerWidth
            )
            itemView.findViewById<TextView>(id.tv_user_name).text = item.collectName
            // Only replies aimed at someone other than userId get the prefix naming the target;
            // replies to userId show the plain content.
            if (item.toCollectId != userId) {
                val replyText = StringBuilder("回复").append(item.toCollectName).append(": ").append(item.content)
                // The gray span starts at index 2, right after the two-character prefix, and ends
                // at the name length plus 2. For a target named Ann the text is 回复Ann: hi, and
                // indices 2 to 5 cover only Ann. SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at
                // the span's end take the gray too.
                val replyName = SpannableString(replyText.toString())
                // Reply target name shown in gray
                replyName.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9D9D9D")),
                    2,
                    item.toCollectName.length + 2,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                itemView.findViewById<TextView>(id.tv_user_comment).text = replyName
            } else {
                itemView.findViewById<TextView>(id.tv_user_comment).text = item.content
            }

            itemView.findViewById<TextView>(id.tv_comment_time).text = item.createTime
            itemView.findViewById<TextView>(id.tv_comment_like).text = item.getLikeNumber

            // isLike equal to 1 picks the filled icon; any other value shows the default one.
            // setBounds is needed because setCompoundDrawables, unlike the WithIntrinsicBounds
            // variant, draws with the drawable's current bounds, which would otherwise be empty.
            if (item.isLike == 1) {
                val drawable = itemView.context.getDrawable(R.drawable.img_video_like)!!
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                itemView.findViewById<TextView>(id.tv_comment_like)
                    .setCompoundDrawables(null, drawable, null, null)
            } else {
                val drawable = itemView.context.getDrawable(R.drawable.img_like_default)!!
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                itemView.findViewById<TextView>(id.tv_comment_like)
                    .setCompoundDrawables(null, drawable, null, null)
            }
            // Codes 0, 1 and 2 tell apart the like text, the whole row and the delete text. The
            // position is captured at bind time, so a listener only sees a new position after the
            // row is bound again.
            itemView.findViewById<TextView>(id.tv_comment_like).setOnClickListener(ReplyClick(0,position,this,item))
            itemView.setOnClickListener(ReplyClick(1,position,this,item))
            itemView.findViewById<TextView>(id.tv_del_comment).setOnClickListener(ReplyClick(2,position,this,item))
        } else {
            // Repeats the like-state drawing from the full bind and also sets the count. Avatar,
            // name, text and click listeners keep whatever the last full bind set.
            val itemView=holder.itemView
            val item=replies[position]
            if(item.isLike==1){
                val drawable=itemView.context.getDrawable(R.drawable.img_video_like)!!
                drawable.setBounds(0,0,drawable.minimumWidth,drawable.minimumHeight)
                itemView.findViewById<TextView>(id.tv_comment_like).setCompoundDrawables(null,drawable,null,null)
                itemView.findViewById<TextView>(id.tv_comment_like).text=item.getLikeNumber
            }else{
                val drawable=itemView.context.getDrawable(R.drawable.img_like_default)!!
                drawable.setBounds(0,0,drawable.minimumWidth,drawable.minimumHeight)
                itemView.findViewById<TextView>(id.tv_comment_like).setCompoundDrawables(null,drawable,null,null)
                itemView.findViewById<TextView>(id.tv_comment_like).text=item.getLikeNumber
            }
        }
    }

    inner class ReplyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    interface ReplyItemListener {
        fun onLikeClick(item: ReplyList, position: Int)
        fun onDeleteClick(item: ReplyList, position: Int, outerPosition: Int)
        fun onItemClick(item: ReplyList, position: Int)
    }
}
