package common.core.app.ui.widget

import android.view.View
import com.pridador.video.ui.customview.CommentChildDialog

class CloseClickListener(private val d: CommentChildDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        d.dismiss()
    }
}
