/*
 * A full-width bottom sheet that lists ages 1 to 100. A tap dismisses it and passes the row index
 * to the listener, and AgeUtil.toAge turns that index back into an age.
 */
package modules.core.video.ui.dialog.sheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.cylara.app.R
import modules.core.base.util.AgeUtil

/** Bottom sheet listing ages; reports the picked row index. Holds its Dialog rather than being one (see NickNameDialog). */
class AgeDialog(context: Context) {

    private val dialog = Dialog(context, R.style.dialog_center)

    private var listener: OnAgeSelectedListener? = null

    init {
        dialog.setContentView(R.layout.dialog_age)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The labels come from AgeUtil, so rows and ages stay in step: row 0 shows "1" and row 99
        // shows "100".
        val ages = List(100) { AgeUtil.instance.toAge(it).toString() }
        val listView = dialog.findViewById<ListView>(R.id.lv_age)
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ages)
        // The position is reported, not the age: row 17 means age 18.
        listView.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            listener?.onAgeSelected(position)
        }
        // Cancel closes the sheet without calling the listener.
        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
    }

    fun setOnAgeSelectedListener(listener: OnAgeSelectedListener) {
        this.listener = listener
    }

    fun show() = dialog.show()

    interface OnAgeSelectedListener {
        fun onAgeSelected(which: Int)
    }
}
