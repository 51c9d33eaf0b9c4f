package modules.core.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.cylara.app.R

/** Holds its Dialog rather than being one: in the activity's apply {} on it, the synthetic view names then stay the activity's. */
class NickNameDialog(context: Context, themeResId: Int) {

    private val dialog = Dialog(context, themeResId)

    private var listener: OnNickNameChangeListener? = null
    private val input: EditText

    init {
        dialog.setContentView(R.layout.dialog_nick_name)
        // Opens with the keyboard; EditUserInfoActivity closes the dialog when the keyboard hides.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        input = dialog.findViewById(R.id.et_nick_name)
        dialog.findViewById<View>(R.id.tv_confirm).setOnClickListener {
            listener?.onNickNameChanged(input.text.toString().trim())
            dialog.dismiss()
        }
    }

    fun setOnNickNameChangeListener(listener: OnNickNameChangeListener) {
        this.listener = listener
    }

    fun setNickName(text: String) {
        input.setText(text)
        input.setSelection(text.length)
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    interface OnNickNameChangeListener {
        fun onNickNameChanged(nickName: String?)
    }
}
