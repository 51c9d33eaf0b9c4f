/*
 * Shows short toasts from a text, which may be null, or a string resource id. Each call builds a
 * new Toast.
 */
package lib.common.base.widget.toast

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    fun show(context: Context, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showRes(context: Context, @StringRes res: Int) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
    }
}
