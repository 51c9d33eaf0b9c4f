/*
 * Binds MainTabData items to RecyclerView cells that show a cover image and a title, sized for two
 * columns. getItemCount, onBindViewHolder, setItems and appendItems all work on the one tabs list.
 * Item clicks go out through listener.
 */
package com.pridador.video.ui.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pridador.baselib.util.ScreenUtil as DisplayUtil
import com.pridador.imageload.load
import com.cylara.app.R
import com.pridador.imageload.core.utils.RoundType
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.MainTabData
import kotlinx.android.synthetic.main.item_index_tab.view.*

class IndexTabAdapter(val context: Context, var tabs: ArrayList<MainTabData>?, private val columnCount: Int) :
    RecyclerView.Adapter<IndexTabAdapter.TabViewHolder>() {

    // Half the screen width left after 12dp margins on each side. For example, a 1080px screen at
    // density 3 gives (1080 - 72) / 2 = 504px.
    private val itemWidth: Int by lazy {
        val screenWidth = DisplayUtil.getScreenWidth(MeiShiApplication.instance)
        (screenWidth - DisplayUtil.dp2px(12f * 2)) / 2
    }

    var listener: ((MainTabData) -> Unit)? = null

    override fun getItemCount(): Int {
        return tabs?.size ?: 0
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        tabs?.let {
            val item = it[position]
            holder.itemView.apply {
                val coverWidth = itemWidth
                // Integer math keeps the picture's aspect ratio: picW 720 and picH 1280 at width
                // 504 give 1280*504/720 = 896px. Without both sizes the height falls back to a
                // third taller than the width, 504 + 168 = 672px.
                val coverHeight = if (item.picH > 0 && item.picW > 0) {
                    item.picH * coverWidth / item.picW
                } else {
                    coverWidth + coverWidth * 1 / 3
                }

                iv_cover.apply {
                    val layoutParam = layoutParams
                    layoutParam.width = coverWidth
                    layoutParam.height = coverHeight
                    layoutParams = layoutParam
                }

                // The animated URL is used only when it is non-empty and gifState is 1. Otherwise
                // the static picture loads with radius-8 top corners at the computed size.
                if (item.motionGraphUrl.isNotEmpty() && item.gifState == 1) {
                    iv_cover.load(item.motionGraphUrl,
                        placeholderResId = R.drawable.img_default_hold)
                } else {
                    iv_cover.load(item.picUrl, radius = 8, roundType = RoundType.TOP,
                        coverWidth = coverWidth, coverHeight = coverHeight, placeholderResId = R.drawable.img_default_hold)
                }
                tv_video_des.text = item.videoTitle
                setOnClickListener { listener?.invoke(item) }

            }
        }
    }

    // Refills the existing list in place; if tabs is null, nothing is stored.
    fun setItems(items: ArrayList<MainTabData>) {
        tabs?.clear()
        tabs?.addAll(items)
        notifyDataSetChanged()
    }

    // Notifies only the new range that starts at the old size, so existing cells are not rebound.
    fun appendItems(items: ArrayList<MainTabData>) {
        val oldSize = tabs?.size ?: 0
        tabs?.addAll(items)
        notifyItemRangeInserted(oldSize, items.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {

        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_index_tab, parent, false)
        return TabViewHolder(itemView)
    }

    inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}
}
