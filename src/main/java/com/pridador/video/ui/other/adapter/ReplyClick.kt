/*
 * Routes a reply row's click to the ReplyAdapter's listener by code. It passes the item and the
 * position captured when this listener was created. Nothing happens when the adapter has no
 * listener.
 */
package com.pridador.video.ui.other.adapter

import android.view.View
import com.pridador.video.bean.ReplyList

/** 0 = like, 1 = the row, 2 = delete (no outer position is known here). */
class ReplyClick(
    private val code: Int,
    private val position: Int,
    private val adapter: ReplyAdapter,
    private val item: ReplyList
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (code) {
            0 -> adapter.listener?.onLikeClick(item, position)
            1 -> adapter.listener?.onItemClick(item, position)
            2 -> adapter.listener?.onDeleteClick(item, position, -1)
        }
    }
}
