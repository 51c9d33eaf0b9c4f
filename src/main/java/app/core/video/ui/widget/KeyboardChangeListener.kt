package app.core.video.ui.widget

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Reports when the soft keyboard opens or closes over the activity's content.
 */
class KeyboardChangeListener(activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {

    val contentView: View? = activity.findViewById(android.R.id.content)
    var callback: KeyboardChangeCallback? = null
    private var keyboardShown = false

    init {
        contentView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val view = contentView ?: return
        val visible = Rect()
        view.getWindowVisibleDisplayFrame(visible)
        val rootHeight = view.rootView.height
        val keyboardHeight = rootHeight - visible.bottom
        // Less than a quarter of the screen is the navigation bar, not a keyboard.
        val isShow = keyboardHeight > rootHeight / 4
        if (isShow != keyboardShown) {
            keyboardShown = isShow
            callback?.onKeyboardVisibilityChanged(isShow, if (isShow) keyboardHeight else 0)
        }
    }

    interface KeyboardChangeCallback {
        fun onKeyboardVisibilityChanged(isShow: Boolean, keyboardHeight: Int)
    }
}
