/*
 * A confirmation dialog that is itself the Dialog. Both buttons dismiss it, and only confirm then
 * calls OnConfirmListener, if one was set.
 */
package support.app.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.cylara.app.R

class LogoutAccountDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    private var listener: OnConfirmListener? = null

    init {
        setContentView(R.layout.dialog_logout_account)
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            // The dialog is dismissed first, so a listener that opens another screen does so with
            // the dialog already gone.
            listener?.onConfirm()
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener) {
        this.listener = listener
    }

    fun showDialog() {
        show()
    }

    interface OnConfirmListener {
        fun onConfirm()
    }
}
