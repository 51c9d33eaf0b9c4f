/*
 * Wraps a Dialog for editing a description and reports the trimmed text to a listener when confirm
 * is tapped.
 */
package modules.core.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.cylara.app.R

/** Holds its Dialog rather than being one (see NickNameDialog). */
class DescriptionDialog(context: Context, themeResId: Int) {

    private val dialog = Dialog(context, themeResId)

    private var listener: OnDescriptionChangeListener? = null
    /**
     * Bound in init from the layout; setDescription writes into it before the dialog is shown.
     */
    private val input: EditText

    init {
        dialog.setContentView(R.layout.dialog_description)
        // Opens with the keyboard; EditUserInfoActivity closes the dialog when the keyboard hides.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        input = dialog.findViewById(R.id.et_description)
        dialog.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            // The trimmed text is reported before dismiss. With no listener set, confirm only
            // closes the dialog.
            listener?.onDescriptionChanged(input.text.toString().trim())
            dialog.dismiss()
        }
    }

    fun setOnDescriptionChangeListener(listener: OnDescriptionChangeListener) {
        this.listener = listener
    }

    fun setDescription(text: String) {
        input.setText(text)
        // The cursor goes to the end, so typing carries on after the existing text.
        input.setSelection(text.length)
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    interface OnDescriptionChangeListener {
        fun onDescriptionChanged(text: String?)
    }
}
