/*
 * Shows a user's productions in a three-column grid of 3:4 cells, sizing each cell from the screen
 * width and picking a full or half-height cover from the image orientation. A full bind runs when
 * there are no payloads, and any payload only refreshes the like count and icon. Long-pressing a
 * cell (only when likes are shown) stores it in expandedPosition and redraws all rows, so only
 * that row shows its action bar; tapping any cell or the cancel button closes it again. Top goes
 * straight to the listener, while delete goes through the confirm dialog, which reads the
 * production and position saved on the delete click. The list changes in place through removeItem,
 * setItems and appendItems, and each sends its matching change notification.
 */
package com.pridador.video.ui.my.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cylara.app.R
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.MyProductionList

import com.pridador.baselib.util.ScreenUtil
import app.common.video.ui.dialog.ConfirmDialog as ConfirmDialog2
import com.pridador.imageload.load
import com.jakewharton.rxbinding4.view.clicks

import kotlinx.android.synthetic.main.item_my_list.view.*

import java.util.concurrent.TimeUnit

class MyProductAdapter(
    private val context: Context,
    val mList: ArrayList<MyProductionList>,
    private var userId : Long,
    private var listType : Int,
    private var showLikes : Boolean,
) : RecyclerView.Adapter<MyProductAdapter.MyProductViewHolder>() {
    interface OnProductActionListener {
        fun onTop(product: MyProductionList, position: Int)
        fun onDelete(product: MyProductionList, position: Int)
    }

    /**
     * Listener variant where onTop does nothing and onDelete is forwarded to onDeleteClick, so
     * implementers only supply the click callbacks.
     */
    interface Listener : OnProductActionListener {
        fun onCancelFavoriteClick(video: MyProductionList, productType: Int)
        fun onCancelPublishClick(video: MyProductionList)
        fun onDeleteClick(video: MyProductionList)
        override fun onTop(product: MyProductionList, position: Int) {}
        override fun onDelete(product: MyProductionList, position: Int) = onDeleteClick(product)
    }

    /**
     * Set together with deletePosition on a delete click. The confirm dialog reads both later, so
     * they hold whatever was clicked last.
     */
    var selectedProduction: MyProductionList?=null
    /**
     * Same ArrayList object as mList, not a copy, so every mutation below is also visible through
     * mList.
     */
    private var products: ArrayList<MyProductionList> = mList
    /**
     * Integer width of one cell: the screen width minus 2dp of gaps, divided by three. For
     * example, 1080px with 2dp = 6px gives 1074 / 3 = 358.
     */
    private val itemWidth by lazy {
        (ScreenUtil.getScreenWidth(MeiShiApplication.instance)-ScreenUtil.dp2px(2f))/3
    }
    /**
     * Evaluated left to right in integers for a 3:4 cell, giving 358 * 4 / 3 = 477 in the example
     * above.
     */
    private val itemHeight by lazy {
        (ScreenUtil.getScreenWidth(MeiShiApplication.instance)-ScreenUtil.dp2px(2f))/3*4/3
    }

    /**
     * Pixels lost to the integer division, added to the middle column so the three cells fill the
     * screen. A 1081px screen gives 1081 - (358*3 + 6) = 1. It is initialized at construction,
     * which forces itemWidth to be computed right away.
     */
    private var itemGap = ScreenUtil.getScreenWidth(MeiShiApplication.instance)-(itemWidth*3+ScreenUtil.dp2px(2f))
    /**
     * -1 means no row shows its action bar.
     */
    private var expandedPosition = -1
    private var deletePosition = -1

    /**
     * Built on the first delete click and reused after that. Confirming calls listener.onDelete
     * with the saved production, and does nothing if none was saved or no listener is set.
     */
    private val deleteDialog by lazy {
        ConfirmDialog2(context, "确定删除视频吗?", "取消", "确定").also {
            it.listener = object : ConfirmDialog2.ConfirmListener {
                override fun onConfirm() {
                    selectedProduction?.also {
                        listener?.onDelete(it,deletePosition)
                    }
                }
            }
        }
    }
    var listener: OnProductActionListener?=null

    @SuppressLint("SetTextI18n")
    inner class MyProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyProductViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_my_list, parent, false)
        return MyProductViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: MyProductViewHolder, @SuppressLint("RecyclerView") position: Int, payloads: MutableList<Any>) {
        // The default implementation delegates to the two-argument overload, which is empty here,
        // so this call adds no binding.
        super.onBindViewHolder(holder, position, payloads)
        // Empty payloads mean a full bind. A non-empty payload takes the light path, which only
        // refreshes likes.
        if (payloads.isEmpty()) {
            val production = products[position]
            val itemView = holder.itemView
            // Position 4 gives column 1, the middle one, which is widened by itemGap.
            val column = position % 3
            val itemWidth = if (column==1) {
                itemWidth + itemGap
            } else {
                itemWidth
            }
            // The root, blur view, inner cover and status overlay all get the full cell size. Only
            // iv_cover varies below.
            itemView.layout_root.apply {
                val para = this.layoutParams
                para.height = itemHeight
                para.width = itemWidth
                this.layoutParams = para
            }
            itemView.blur_view.apply {
                val para = this.layoutParams
                para.width = itemWidth
                para.height = itemHeight
                this.layoutParams = para
            }
            itemView.iv_cover_inner.apply {
                val para = this.layoutParams
                para.height = itemHeight
                para.width = itemWidth
                this.layoutParams = para
            }
            itemView.tv_video_status.apply {
                val para = this.layoutParams
                para.height = itemHeight
                para.width = itemWidth
                this.layoutParams = para
            }
            itemView.iv_cover.load(
                production.picUrl, this.itemWidth,itemHeight,
                placeholderResId = R.drawable.img_default_hold
            )
            if (production.checkStatus==1){
                itemView.tv_video_status.visibility = View.GONE
            }else{
                itemView.tv_video_status.visibility = View.VISIBLE
            }
            // Portrait or square images with known sizes fill the cell. Landscape images, or any
            // with a zero dimension, get a half-height cover over a full-size inner copy and the
            // blur view. For example, 720x1280 fills the cell and 1280x720 goes half height.
            if (production.picH!=0 && production.picW!=0 && production.picH>=production.picW){
                itemView.iv_cover.apply {
                    val para = this.layoutParams
                    para.height = itemHeight
                    para.width = itemWidth
                    this.layoutParams = para
                }
                itemView.iv_cover_inner.visibility = View.INVISIBLE
                itemView.blur_view.visibility = View.INVISIBLE
                itemView.iv_cover.load(
                    production.picUrl, itemWidth,itemHeight,
                    placeholderResId = R.drawable.img_default_hold
                )
            }else{
                itemView.iv_cover.apply {
                    val para = this.layoutParams
                    para.height = itemHeight / 2
                    para.width = itemWidth
                    this.layoutParams = para
                }
                itemView.iv_cover_inner.visibility = View.VISIBLE
                itemView.blur_view.visibility = View.VISIBLE
                itemView.iv_cover.load(
                    production.picUrl, itemWidth,itemHeight/2,
                    placeholderResId = R.drawable.img_default_hold
                )
                itemView.iv_cover_inner.load(
                    production.picUrl, itemWidth,itemHeight,
                    placeholderResId = R.drawable.img_default_hold
                )
            }
            // 点击时收起已展开的操作栏
            itemView.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                // Clicks are throttled to the first in each second. A full refresh is needed
                // because the bar may be open on a different row.
                if (expandedPosition != -1) {
                    expandedPosition = -1
                    notifyDataSetChanged()
                }
            }
            // Recycled views keep their last visibility, so both cases are set on every bind.
            if(position == expandedPosition){
                itemView.layout_handle_video.visibility = View.VISIBLE
            }else {
                itemView.layout_handle_video.visibility = View.GONE
            }
            if (showLikes){
                itemView.tv_like_count.text = production.likeNumber
                if (production.isLike==1){
                    itemView.iv_icon_like.setImageResource(R.drawable.img_like_default)
                }else {
                    itemView.iv_icon_like.setImageResource(R.drawable.img_unlike)
                }
                itemView.tv_like_count.visibility = View.VISIBLE
                itemView.iv_icon_like.visibility = View.VISIBLE
                // 长按展开操作栏
                itemView.setOnLongClickListener {
                    // position is captured at bind time, which is why removeItem rebinds the rows
                    // after the removed one.
                    expandedPosition = position
                    notifyDataSetChanged()
                    true
                }
            }else {
                itemView.tv_like_count.visibility = View.INVISIBLE
                itemView.iv_icon_like.visibility = View.INVISIBLE
            }
            // 收起操作栏
            itemView.rbg_cancel.setOnClickListener {
                // Hides only this row and sends no notification. Other rows are already hidden,
                // since only one row can be expanded at a time.
                expandedPosition = -1
                itemView.layout_handle_video.visibility = View.GONE
            }
            // 置顶
            itemView.rbg_top.setOnClickListener {
                listener?.onTop(production, position)
            }
            // 删除
            itemView.rbg_delete.setOnClickListener {
                // Saved before the dialog is shown so its confirm callback knows what to delete.
                selectedProduction = production
                deletePosition = position
                deleteDialog.show()
            }
        }else{
            // Assumes the row was already fully bound, so only the like text and icon change.
            val production = products[position]
            val itemView = holder.itemView
            itemView.tv_like_count.text = production.likeNumber
            if (production.isLike==1){
                itemView.iv_icon_like.setImageResource(R.drawable.img_like_default)
            }else {
                itemView.iv_icon_like.setImageResource(R.drawable.img_unlike)
            }
        }
    }

    fun removeItem(position: Int) {
        // ArrayList.removeAt throws for an out-of-range position. The range change that follows
        // rebinds the later rows, so their captured positions shift down by one.
        products.removeAt(position)
        expandedPosition = -1
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, products.size - position)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<MyProductionList>) {
        // Replaces the contents in place rather than the reference, which keeps mList in sync.
        products.clear()
        products.addAll(list)
        notifyDataSetChanged()
    }

    fun appendItems(list: List<MyProductionList>) { // 添加不一定要重绘
        // The old size is the first new index. An empty list inserts a zero-length range.
        val startPosition = products.size
        products.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
    }

    // 绑定都在带 payloads 的方法中处理
    override fun onBindViewHolder(holder: MyProductViewHolder, position: Int) {
    }
}
