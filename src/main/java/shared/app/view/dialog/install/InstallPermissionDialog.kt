package shared.app.view.dialog.install

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.cylara.app.R

/** Asks for the "install unknown apps" permission; holds the dialog InstallPermissionActivity shows. */
class InstallPermissionDialog(activity: Activity) {

    val dialog = Dialog(activity, R.style.dialog_center)
    val cancelView: View
    var listener: Listener? = null

    init {
        dialog.setContentView(R.layout.dialog_install_permission)
        // The activity behind it has nothing else to show, so only the buttons close it.
        dialog.setCancelable(false)
        cancelView = dialog.findViewById(R.id.tv_cancel)
        cancelView.setOnClickListener {
            dialog.dismiss()
            listener?.cancel()
        }
        dialog.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            dialog.dismiss()
            listener?.onConfirm()
        }
    }

    interface Listener {
        fun onConfirm()
        fun cancel()
    }
}
