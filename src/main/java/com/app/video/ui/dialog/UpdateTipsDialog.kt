/*
 * Asks the user to update, with a title and text supplied each time it is shown. Cancel only
 * closes the dialog; update closes it and then calls onUpdate on the listener, if one is set.
 */
package com.app.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.cylara.app.R

class UpdateTipsDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    private var listener: OnUpdateClickListener? = null

    init {
        setContentView(R.layout.dialog_update_tips)
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.tv_update).setOnClickListener {
            dismiss()
            listener?.onUpdate()
        }
    }

    fun setListener(listener: OnUpdateClickListener) {
        this.listener = listener
    }

    /**
     * The views are looked up on each call, so the dialog can be shown again with new text.
     */
    fun showUpdate(title: String, content: String) {
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        show()
    }

    interface OnUpdateClickListener {
        fun onUpdate()
    }
}
