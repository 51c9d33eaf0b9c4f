/*
 * Lists recommended users with name, works count, a 42dp avatar and a follow button whose text,
 * color and background come from isCollected. The adapter itself only forwards follow taps: each
 * press, throttled to one per second, calls the listener with the row's position, its item and the
 * type 3. The listener is assigned after construction, and while it is null taps are dropped.
 */
package com.pridador.video.ui.focus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding4.view.clicks
import com.cylara.app.R
import com.pridador.video.application.MeiShiApplication
import com.pridador.imageload.load
import com.pridador.video.bean.RecFocusData

import kotlinx.android.synthetic.main.item_rec_user.view.*

import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * 推荐关注的用户
 * */
class RecUserAdapter(private var context: Context, private var list: ArrayList<RecFocusData>) : RecyclerView.Adapter<RecUserAdapter.RecUserViewHolder>(){


    /**
     * 42dp converted to pixels and rounded to nearest: density 2.75 gives 42 * 2.75 + 0.5 = 116.0,
     * so 116px.
     */
    private val headerWidth: Int by lazy {
        val density = MeiShiApplication.instance.resources.displayMetrics.density
        (42 * density + 0.5f).toInt()
    }
    var listener: OnFollowClickListener? = null

    /**
     * Returns the backing list itself, so a caller can change a row's state and then notify the
     * adapter to redraw it.
     */
    val items: ArrayList<RecFocusData> get() = list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RecUserViewHolder(LayoutInflater.from(context).inflate(R.layout.item_rec_user, parent, false))

    override fun getItemCount() = list.size


    override fun onBindViewHolder(holder: RecUserViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.apply {
            clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {

            }
            tv_user_name.text = item.collectName
            tv_work_num.text = "作品 ${item.worksNums}"
            iv_user_header.load(item.collectAvatar,width = headerWidth,
                height = headerWidth)
            // Only 1 counts as followed; any other value, including 0, shows the unfollowed style.
            if (item.isCollected == 1) {
                tv_handle_focus.text = "已关注"
                tv_handle_focus.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.color_FF3300))
                tv_handle_focus.background = holder.itemView.context.getDrawable(R.drawable.shape_followed_user)
            } else {
                tv_handle_focus.text = "关注"
                tv_handle_focus.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.color_white))
                tv_handle_focus.background = holder.itemView.context.getDrawable(R.drawable.shape_focus_user)
            }

            // throttleFirst passes the first tap and drops any further taps within the following
            // second.
            tv_handle_focus.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                listener?.onFollowClick(position, item, 3)
            }
        }

    }
    class RecUserViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

    interface OnFollowClickListener {
        fun onFollowClick(position: Int, data: RecFocusData, type: Int)
    }

}
