/*
 * Binds VideoData items to cards whose cover width is half the screen width less 24dp and whose
 * height follows the picture's own aspect ratio. Each row sets the cover's layout params first,
 * then loads the round avatar and the top-rounded cover at those sizes, and fills in the title and
 * name. The videos property returns the adapter's own backing list, so changes made through it
 * show on screen only after the adapter is notified.
 */
package com.pridador.video.ui.focus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding4.view.clicks
import com.cylara.app.R
import com.pridador.baselib.util.ScreenUtil
import com.pridador.imageload.core.utils.RoundType
import com.pridador.imageload.load
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.VideoData

import kotlinx.android.synthetic.main.item_focus_info.view.*

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class FocusInfoAdapter(private var context: Context, private var list: ArrayList<VideoData>) : RecyclerView.Adapter<FocusInfoAdapter.FocusInfoViewHolder>(){

    /**
     * Computed once per adapter from the application's screen width; at 1080px wide and 3x
     * density, 24dp is 72px, giving (1080 - 72) / 2 = 504px.
     */
    private val itemWidth: Int by lazy {
        (ScreenUtil.getScreenWidth(MeiShiApplication.instance) - ScreenUtil.dp2px(24f)) / 2
    }

    val videos: ArrayList<VideoData> get() = list

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = FocusInfoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_focus_info, parent, false))

    override fun getItemCount() = list.size

    override fun getItemViewType(position: Int) = 0

    override fun onBindViewHolder(holder: FocusInfoViewHolder, position: Int) {
        holder.bindData(list[position])
    }

    inner class FocusInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(data: VideoData) {
            itemView.apply {
                if (data.picH>0 && data.picW >0) {
                    iv_cover.layoutParams= iv_cover.layoutParams.apply {
                        width = itemWidth
                        // Integer math, multiplying before dividing: a 720x1280 picture at width
                        // 504 gives 504 * 1280 / 720 = 896px tall.
                        height = itemWidth * data.picH / data.picW
                    }
                } else {
                    // Missing or non-positive dimensions fall back to a square cover, which also
                    // keeps the division above from ever seeing a zero width.
                    iv_cover.layoutParams= iv_cover.layoutParams.apply {
                        width = itemWidth
                        height = itemWidth
                    }
                }
                iv_photo_header.load(
                    url = data.collectAvatar,
                    width = ScreenUtil.dp2px(22f),
                    height = ScreenUtil.dp2px(22f),
                    placeholderResId = R.drawable.img_header_default)
                // The sizes set above, not the last finished layout's, which are 0 before the
                // first layout and the previous item's on a recycled row.
                iv_cover.load(data.picUrl, radius = 8,
                    roundType = RoundType.TOP,
                    coverWidth = iv_cover.layoutParams.width, coverHeight = iv_cover.layoutParams.height)
                tv_video_des.text = data.videoTitle
                tv_name.text = data.collectName

                clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {

                }
            }


        }
    }



}
