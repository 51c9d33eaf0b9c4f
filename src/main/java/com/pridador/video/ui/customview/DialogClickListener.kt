package com.pridador.video.ui.customview

import android.view.View

/** 0 = close the comment dialog, 1 = write a new comment. */
class DialogClickListener(private val code: Int, private val dialog: VideoCommentDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        when (code) {
            0 -> dialog.dismiss()
            1 -> dialog.showReplyDialog(false, null, -1)
        }
    }
}
