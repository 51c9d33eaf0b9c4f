package lib.common.util.view.toast

import android.content.Context
import android.view.View
import android.widget.Toast

class ToastAttachListener(context: Context, private val toast: Toast) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {}

    // Once its view has left the window the toast is dropped, so the next one is built afresh.
    override fun onViewDetachedFromWindow(v: View) {
        if (ToastManager.holder?.toast === toast) {
            ToastManager.holder = null
        }
    }
}
