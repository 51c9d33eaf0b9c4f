/*
 * Builds its views in the constructor with the given message, and showDialog displays it. Either
 * button first closes the dialog and then calls the listener, if one is set: cancel for the cancel
 * button, onConfirm for the settings button.
 */
package com.app.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.cylara.app.R

/**
 * Explains a missing permission and offers to open the app's system settings.
 */
class PermissionSettingDialog(
    context: Context,
    message: String = "本应用需要存储权限，请前往设置开启"
) : Dialog(context) {

    private var listener: OnDialogClickListener? = null

    init {
        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_permission_setting)
        findViewById<TextView>(R.id.tv_permission_message).text = message
        findViewById<TextView>(R.id.tv_permission_cancel).setOnClickListener {
            dismiss()
            listener?.cancel()
        }
        findViewById<TextView>(R.id.tv_permission_settings).setOnClickListener {
            dismiss()
            listener?.onConfirm()
        }
    }

    fun setListener(listener: OnDialogClickListener?) {
        this.listener = listener
    }

    fun getListener(): OnDialogClickListener? = listener

    fun showDialog() {
        show()
    }

    interface OnDialogClickListener {
        fun onConfirm()
        fun cancel()
    }
}
