/*
 * Centred dialog showing the carve-up picture. The caller sets a listener, then showImage loads
 * the URL with Glide and shows the dialog. Neither tap closes the dialog, so the listener decides
 * and calls dismissDialog when done.
 */
package com.app.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.cylara.app.R
import com.pridador.imageload.load

/** The carve-up (瓜分) picture: tapping it receives, the cross closes. */
class CarveUpDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    private var listener: OnCarveUpClickListener? = null
    private val image: ImageView

    init {
        setContentView(R.layout.dialog_carve_up)
        image = findViewById(R.id.iv_carve_up)
        image.setOnClickListener {
            // Taps that come before setListener do nothing.
            listener?.onReceive()
        }
        findViewById<View>(R.id.iv_close).setOnClickListener {
            listener?.onClose()
        }
    }

    fun setListener(listener: OnCarveUpClickListener) {
        this.listener = listener
    }

    fun showImage(url: String) {
        image.load(url)
        show()
    }

    fun dismissDialog() {
        dismiss()
    }

    interface OnCarveUpClickListener {
        fun onClose()
        fun onReceive()
    }
}
