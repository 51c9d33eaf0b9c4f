package modules.core.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.cylara.app.R

class DescriptionDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    private var listener: OnDescriptionChangeListener? = null
    private val input: EditText

    init {
        setContentView(R.layout.dialog_description)
        // Opens with the keyboard; EditUserInfoActivity closes the dialog when the keyboard hides.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        input = findViewById(R.id.et_description)
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            listener?.onDescriptionChanged(input.text.toString().trim())
            dismiss()
        }
    }

    fun setOnDescriptionChangeListener(l: OnDescriptionChangeListener) {
        listener = l
    }

    fun setDescription(text: String) {
        input.setText(text)
        input.setSelection(text.length)
    }

    interface OnDescriptionChangeListener {
        fun onDescriptionChanged(text: String?)
    }
}
