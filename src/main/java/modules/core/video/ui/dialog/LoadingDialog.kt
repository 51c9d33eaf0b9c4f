/*
 * A dialog with no title that shows the loading layout on a transparent window; cancelable decides
 * whether the back key can close it.
 */
package modules.core.video.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.cylara.app.R

class LoadingDialog(context: Context, cancelable: Boolean) : Dialog(context) {

    init {
        // This must come before setContentView, because window features cannot be requested once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(cancelable)
    }
}
