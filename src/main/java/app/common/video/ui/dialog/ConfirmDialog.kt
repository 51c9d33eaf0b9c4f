/*
 * A confirm dialog with no title, filled with text and button labels from the constructor. Either
 * button dismisses it, and only the confirm button then calls the listener.
 */
package app.common.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.cylara.app.R

class ConfirmDialog(context: Context, content: String, cancelText: String, confirmText: String) :
    Dialog(context) {

    /**
     * This is optional. If it is unset when confirm is tapped, confirming just closes the dialog.
     */
    var listener: ConfirmListener? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)
        findViewById<TextView>(R.id.tv_confirm_content).text = content
        findViewById<TextView>(R.id.tv_confirm_cancel).apply {
            text = cancelText
            setOnClickListener { dismiss() }
        }
        findViewById<TextView>(R.id.tv_confirm_sure).apply {
            text = confirmText
            setOnClickListener {
                // The dialog is dismissed before the listener is notified, so the listener runs
                // after the dialog has started closing.
                dismiss()
                listener?.onConfirm()
            }
        }
    }

    interface ConfirmListener {
        fun onConfirm()
    }
}
