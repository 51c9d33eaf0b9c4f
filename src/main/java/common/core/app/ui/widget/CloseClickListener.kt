/*
 * Dismisses the given comment-reply dialog on any click of the view it is set on.
 */
package common.core.app.ui.widget

import android.view.View
import com.pridador.video.ui.customview.CommentChildDialog

class CloseClickListener(private val dialog: CommentChildDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
