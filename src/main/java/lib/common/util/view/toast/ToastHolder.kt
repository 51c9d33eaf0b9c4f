package lib.common.util.view.toast

import android.content.Context
import android.view.View
import android.widget.Toast

class ToastHolder(context: Context, val toast: Toast) {

    companion object {
        // Text toasts on Android 11+ have no view to watch; the holder then keeps its toast.
        fun attach(view: View?, listener: ToastAttachListener) {
            view?.addOnAttachStateChangeListener(listener)
        }
    }
}
