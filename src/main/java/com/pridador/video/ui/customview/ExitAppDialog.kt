/*
 * Asks the user to confirm leaving. Cancel only dismisses, while exit dismisses and then calls the
 * OnExitListener. loadAd asks PangleAdHolder to put an express ad into R.id.fl_ad. Callers fill
 * adCodes, and getAdCode gives the first code, or an empty string when there is none.
 */
package com.pridador.video.ui.customview

import android.app.Dialog
import android.content.Context
import android.view.View
import com.cylara.app.R
import common.kit.app.ad.PangleAdHolder

class ExitAppDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    val adCodes = ArrayList<String>()
    private var listener: OnExitListener? = null

    init {
        setContentView(R.layout.dialog_exit_app)
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.tv_exit).setOnClickListener {
            dismiss()
            listener?.onExit()
        }
    }

    fun setOnExitListener(listener: OnExitListener) {
        this.listener = listener
    }

    fun getAdCode(): String {
        return adCodes.firstOrNull() ?: ""
    }

    fun loadAd(code: String) {
        PangleAdHolder.loadExpressAd(code, findViewById(R.id.fl_ad))
    }

    fun showDialog() {
        show()
    }

    interface OnExitListener {
        fun onExit()
    }
}
