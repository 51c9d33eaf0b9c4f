package com.pridador.video.ui.other.adapter

import android.view.View
import com.pridador.video.bean.ReplyList

/** 0 = like, 1 = the row, 2 = delete (no outer position is known here). */
class ReplyClick(
    private val code: Int,
    private val position: Int,
    private val a: ReplyAdapter,
    private val item: ReplyList
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (code) {
            0 -> a.listener?.onLikeClick(item, position)
            1 -> a.listener?.onItemClick(item, position)
            2 -> a.listener?.onDeleteClick(item, position, -1)
        }
    }
}
