package modules.core.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.cylara.app.R

class NickNameDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    private var listener: OnNickNameChangeListener? = null
    private val input: EditText

    init {
        setContentView(R.layout.dialog_nick_name)
        // Opens with the keyboard; EditUserInfoActivity closes the dialog when the keyboard hides.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        input = findViewById(R.id.et_nick_name)
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            listener?.onNickNameChanged(input.text.toString().trim())
            dismiss()
        }
    }

    fun setOnNickNameChangeListener(l: OnNickNameChangeListener) {
        listener = l
    }

    fun setNickName(text: String) {
        input.setText(text)
        input.setSelection(text.length)
    }

    interface OnNickNameChangeListener {
        fun onNickNameChanged(nickName: String?)
    }
}
