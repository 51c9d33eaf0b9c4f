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

/** Bottom sheet listing ages; reports the picked row index. */
class AgeDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    private var listener: OnAgeSelectedListener? = null

    init {
        setContentView(R.layout.dialog_age)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val ages = List(100) { AgeUtil.instance.toAge(it).toString() }
        val listView = findViewById<ListView>(R.id.lv_age)
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ages)
        listView.setOnItemClickListener { _, _, position, _ ->
            dismiss()
            listener?.onAgeSelected(position)
        }
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    fun setOnAgeSelectedListener(l: OnAgeSelectedListener) {
        listener = l
    }

    interface OnAgeSelectedListener {
        fun onAgeSelected(which: Int)
    }
}
