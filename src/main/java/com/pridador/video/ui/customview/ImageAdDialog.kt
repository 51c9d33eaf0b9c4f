/*
 * A centred dialog with a coin line and an optional express ad. Callers fill adCodes, getAdCode
 * returns the first code or an empty string, and loadAd loads a code into R.id.fl_ad. showCoin
 * writes the count, so 30 reads "+30 金币", and then shows the dialog.
 */
package com.pridador.video.ui.customview

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.cylara.app.R
import common.kit.app.ad.PangleAdHolder

/** Shows the coins just received. */
class ImageAdDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    val adCodes = ArrayList<String>()

    init {
        setContentView(R.layout.dialog_image_ad)
        findViewById<View>(R.id.tv_confirm).setOnClickListener {
            dismiss()
        }
    }

    fun getAdCode(): String {
        return adCodes.firstOrNull() ?: ""
    }

    fun loadAd(code: String) {
        PangleAdHolder.loadExpressAd(code, findViewById(R.id.fl_ad))
    }

    fun showCoin(coinCount: Int) {
        findViewById<TextView>(R.id.tv_coin).text = "+$coinCount 金币"
        show()
    }
}
