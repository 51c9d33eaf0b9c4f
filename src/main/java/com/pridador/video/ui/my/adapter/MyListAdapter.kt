/*
 * Shows LikeList items as cells of a three-column grid, with every cell sized from the screen
 * width rather than from its layout. onBindViewHolder works out the item's column and passes the
 * cell to initSize. initSize sizes each layer, fills the like count, picks a cover layout from the
 * picture's shape, and sets or clears the click handler. The cell sizes are computed once per
 * adapter and shared by every bind. appendItems and setItems change mList in place and then notify
 * the RecyclerView, so any other change to mList needs its own notify call.
 */
package com.pridador.video.ui.my.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding4.view.clicks
import com.cylara.app.R as AppR
import com.pridador.video.R
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.LikeList
import com.pridador.video.blur.CustomRecBlurView

import com.pridador.imageload.load

import com.pridador.baselib.util.ScreenUtil
import app.common.feature.page.mine.click.ItemClickListener

import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * mList holds the same list object the caller passed in, so changes made here also appear in the
 * caller's list. showCancelLike decides whether cells show the like count and the cancel-like
 * layout.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
class MyListAdapter(
    private var context: Context,
    var mList: ArrayList<LikeList>,
    private var showCancelLike :Boolean = true,
    extraId :Long = 0,
    private var userId :Long = 0
) : RecyclerView.Adapter<MyListAdapter.ZanViewHolder>() {
    /**
     * The start index is read before addAll, so the notified range covers exactly the new items.
     * For example, 6 items plus 3 appended notifies positions 6 to 8, and an empty list notifies a
     * range of zero.
     */
    fun appendItems(list: List<LikeList>) {
        val start = mList.size
        mList.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * Replaces all contents and redraws every cell, since no position-level change is known.
     */
    fun setItems(list: List<LikeList>) {
        mList.clear()
        mList.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Position 4 gives column 1, the middle column, which initSize widens by itemGap; columns 0
     * and 2 use the plain width.
     */
    override fun onBindViewHolder(holder: ZanViewHolder, position: Int) {
        val item = mList[position]
        // column of the item in the three-column grid
        val column = position % 3
        with(holder.itemView){
            initSize(this,column,item)
        }
    }

    /**
     * Sets visibility for every layer in both branches, because a recycled cell keeps whatever
     * state the previous item left on it.
     */
    private fun initSize(itemView: View, column: Int,item: LikeList){
        val itemWidth = when (column) {
            1 -> mItemWidth + itemGap
            else -> mItemWidth
        }
        // Assigning layoutParams back, rather than only changing its fields, makes the view
        // request a new layout at the new size.
        itemView.findViewById<RelativeLayout>(R.id.layout_root).run{
            val params = layoutParams
            params.height = mItemHeight
            params.width = itemWidth
            itemView.findViewById<RelativeLayout>(R.id.layout_root).layoutParams = params
        }
        itemView.findViewById<LinearLayout>(R.id.layout_delete_tip).run{
            val params = layoutParams
            params.height = mItemHeight
            params.width = itemWidth
            itemView.findViewById<LinearLayout>(R.id.layout_delete_tip).layoutParams = params
        }
        itemView.findViewById<CustomRecBlurView>(R.id.blur_view).run{
            val params = layoutParams
            params.width = itemWidth
            params.height = mItemHeight
            itemView.findViewById<CustomRecBlurView>(R.id.blur_view).layoutParams = params
        }
        itemView.findViewById<ImageView>(R.id.iv_cover_inner).run{
            val params = layoutParams
            params.height = mItemHeight
            params.width = itemWidth
            itemView.findViewById<ImageView>(R.id.iv_cover_inner).layoutParams = params
        }
        // INVISIBLE keeps the cancel-like layout's space in the cell, unlike GONE.
        if (showCancelLike) {
            itemView.findViewById<TextView>(R.id.tv_like_count).run {
                text = item.likeNumber
            }
            itemView.findViewById<LinearLayout>(R.id.layout_cancel_like).run {
                visibility = View.VISIBLE
            }
        } else {
            itemView.findViewById<LinearLayout>(R.id.layout_cancel_like).visibility =
                View.INVISIBLE
        }

        // Only items with status 1 show their picture and get a click handler. Any other status
        // shows the delete tip over an empty cell, and a click handler of an earlier item is taken
        // off.
        if (item.checkStatus == 1) {
            itemView.findViewById<LinearLayout>(R.id.layout_delete_tip).run {
                visibility = View.INVISIBLE
            }
            itemView.findViewById<CustomRecBlurView>(R.id.blur_view).run {
                visibility = View.VISIBLE
            }
            itemView.findViewById<ImageView>(R.id.iv_cover_inner).run {
                visibility = View.VISIBLE
            }
            itemView.findViewById<ImageView>(R.id.iv_cover).run {
                visibility = View.VISIBLE
            }
            // A picture whose size is unknown (either side 0) or that is wider than tall gets a
            // cover half the cell height, while the inner cover is loaded at full cell size and
            // the blur view is shown. A picture at least as tall as wide fills the whole cell with
            // the other two layers hidden. For example, 1080 wide by 720 high takes this branch,
            // and 720 by 1280 takes the else branch.
            if (item.picH == 0 || item.picW == 0 || item.picH<item.picW) {
                itemView.findViewById<ImageView>(R.id.iv_cover).run {
                    val params = layoutParams
                    params.height = mItemHeight / 2
                    params.width = itemWidth
                    itemView.findViewById<ImageView>(R.id.iv_cover).layoutParams = params
                }
                itemView.findViewById<ImageView>(R.id.iv_cover_inner).run {
                    visibility = View.VISIBLE
                }
                itemView.findViewById<CustomRecBlurView>(R.id.blur_view).run {
                    visibility = View.VISIBLE
                }
                itemView.findViewById<ImageView>(R.id.iv_cover_inner).load(
                    item.picUrl,
                    itemWidth,
                    mItemHeight,
                    placeholderResId = AppR.drawable.img_default_hold
                )
                itemView.findViewById<ImageView>(R.id.iv_cover).load(
                    item.picUrl,
                    itemWidth,
                    mItemHeight / 2,
                    placeholderResId = AppR.drawable.img_default_hold
                )
            }else {
                itemView.findViewById<ImageView>(R.id.iv_cover).run {
                    val params = layoutParams
                    params.height = mItemHeight
                    params.width = itemWidth
                    itemView.findViewById<ImageView>(R.id.iv_cover).layoutParams = params
                }
                itemView.findViewById<ImageView>(R.id.iv_cover_inner).run {
                    visibility = View.INVISIBLE
                }
                itemView.findViewById<CustomRecBlurView>(R.id.blur_view).run {
                    visibility = View.INVISIBLE
                }
                itemView.findViewById<ImageView>(R.id.iv_cover).load(
                    item.picUrl,
                    itemWidth,
                    mItemHeight,
                    placeholderResId = AppR.drawable.img_default_hold
                )
            }
            // Taps within one second of an accepted tap are dropped. clicks() sets the view's
            // click listener, so a later bind replaces it and setOnClickListener(null) removes it.
            itemView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe(
                ItemClickListener(
                    itemView,
                    this@MyListAdapter,
                    column,
                    item
                )
            )
        } else {
            itemView.setOnClickListener(null)
            itemView.findViewById<LinearLayout>(R.id.layout_delete_tip).run {
                visibility = View.VISIBLE
            }
            itemView.findViewById<CustomRecBlurView>(R.id.blur_view).run {
                visibility = View.INVISIBLE
            }
            itemView.findViewById<ImageView>(R.id.iv_cover_inner).run {
                visibility = View.INVISIBLE
            }
            itemView.findViewById<ImageView>(R.id.iv_cover).run {
                visibility = View.INVISIBLE
            }
        }
    }
    /**
     * Height is the width times 4/3 in integer steps. If the screen is 1081 px and dp2px(2f) gives
     * 6, the width is 1075 / 3 = 358 and the height is 358 * 4 / 3 = 477.
     */
    private val mItemHeight by lazy { (ScreenUtil.getScreenWidth(MeiShiApplication.instance) - ScreenUtil.dp2px(2f)) / 3 * 4 / 3 }
    /**
     * With the same numbers, three cells plus 6 px take 1080 px, leaving an itemGap of 1 px for
     * the middle column. itemGap is computed at construction, so mItemWidth is first read then.
     */
    private val mItemWidth by lazy { (ScreenUtil.getScreenWidth(MeiShiApplication.instance)- ScreenUtil.dp2px(2f)) / 3 }
    // pixels lost to the integer division, added to the middle column
    private var itemGap =ScreenUtil.getScreenWidth(MeiShiApplication.instance) - (mItemWidth * 3 + ScreenUtil.dp2px(2f))

    /**
     * attachToRoot is false because the RecyclerView adds the view itself; parent is still passed
     * so the root's layout params are built for it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZanViewHolder {
        return ZanViewHolder(LayoutInflater.from(context).inflate(AppR.layout.item_zan_list, parent, false))
    }

    /**
     * Holds only the item view; initSize looks up its children by id on every bind.
     */
    inner class ZanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
