/*
 * Wraps a Dialog pinned to the bottom at full width, with two tappable rows and a cancel row. The
 * caller sets OnSexSelectedListener and then calls show with the current value. show paints that
 * row red and the other grey before showing. A tap on a row dismisses the dialog and then reports
 * the row's index, while cancel only dismisses.
 */
package modules.core.video.ui.dialog.sheet

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylara.app.R

/** Bottom sheet 男 (0) / 女 (1); the current choice is drawn in red. Holds its Dialog rather than being one (see NickNameDialog). */
class SexDialog(context: Context) {

    private val dialog = Dialog(context, R.style.dialog_center)

    private var listener: OnSexSelectedListener? = null
    private val options: List<TextView>

    init {
        dialog.setContentView(R.layout.dialog_sex)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Row order fixes the reported values: the male view is index 0 and the female view index
        // 1. These are the same indexes that show compares against current.
        options = listOf<TextView>(dialog.findViewById(R.id.tv_sex_male), dialog.findViewById(R.id.tv_sex_female))
        options.forEachIndexed { which, option ->
            option.setOnClickListener {
                dialog.dismiss()
                // The listener is read when the tap happens, so one set after construction still
                // receives the index. With no listener set, the tap only dismisses.
                listener?.onSexSelected(which)
            }
        }
        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
    }

    fun setOnSexSelectedListener(listener: OnSexSelectedListener) {
        this.listener = listener
    }

    fun show(current: Int) {
        // A current value outside 0..1, for example -1, leaves both rows grey.
        options.forEachIndexed { which, option ->
            option.setTextColor(if (which == current) Color.parseColor("#FF3300") else Color.parseColor("#333333"))
        }
        dialog.show()
    }

    interface OnSexSelectedListener {
        fun onSexSelected(which: Int)
    }
}
