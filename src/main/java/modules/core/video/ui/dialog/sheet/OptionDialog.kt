/*
 * A full-width sheet at the bottom of the screen that offers the album or the camera as the source
 * of the avatar.
 */
package modules.core.video.ui.dialog.sheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.cylara.app.R

/** Bottom sheet: pick the avatar from the album or take a photo. */
class OptionDialog(context: Context) : Dialog(context, R.style.dialog_center) {

    /**
     * The caller sets this before a choice is made; if it is left null, the options only close the
     * dialog.
     */
    var callback: OptionDialogCallback? = null

    init {
        setContentView(R.layout.dialog_option)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        findViewById<View>(R.id.tv_album).setOnClickListener {
            // The sheet is dismissed before the callback, so it is gone when the album or camera
            // opens.
            dismiss()
            callback?.onSelectFromAlbum()
        }
        findViewById<View>(R.id.tv_take_photo).setOnClickListener {
            dismiss()
            callback?.onTakePhoto()
        }
        // Cancel closes the sheet without calling either callback.
        findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    interface OptionDialogCallback {
        fun onSelectFromAlbum()
        fun onTakePhoto()
    }
}
