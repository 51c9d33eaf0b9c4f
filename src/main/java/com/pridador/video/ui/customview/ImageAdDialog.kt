package com.pridador.video.ui.customview

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.cylara.app.R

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

    // The ad SDK stand-ins offer only full-screen ads, none that fits inside this dialog.
    fun loadAd(code: String) {
    }

    fun showCoin(coinCount: Int) {
        findViewById<TextView>(R.id.tv_coin).text = "+$coinCount 金币"
        show()
    }
}
