/*
 * A dialog with a text box and a send button, placed at the bottom of the screen at full width
 * with the soft keyboard shown. Send passes the text to the listener and dismisses the dialog.
 * Every dismissal, by send or otherwise, then calls the listener's dismiss.
 */
package core.app.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.cylara.app.R

/**
 * A comment box at the bottom of the screen: send passes the text to the listener and closes it.
 */
class InputDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * Nullable because findViewById gives null when the layout has no et_input.
     */
    val inputView: EditText?
    var listener: OnInputListener? = null

    init {
        setContentView(R.layout.dialog_input)
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        inputView = findViewById(R.id.et_input)
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            // onInput runs before dismiss, so the listener gets the text before its dismiss
            // callback.
            listener?.onInput(inputView?.text.toString())
            dismiss()
        }
        setOnDismissListener { listener?.dismiss() }
    }

    interface OnInputListener {
        fun onInput(s: String)
        fun dismiss()
    }
}
