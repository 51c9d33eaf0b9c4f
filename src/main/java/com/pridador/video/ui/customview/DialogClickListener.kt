package com.pridador.video.ui.customview

import android.view.View

/** 0 = close the comment dialog, 1 = write a new comment. */
class DialogClickListener(private val code: Int, private val d: VideoCommentDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        when (code) {
            0 -> d.dismiss()
            1 -> d.showReplyDialog(false, null, -1)
        }
    }
}
