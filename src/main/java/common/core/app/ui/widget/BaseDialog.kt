/*
 * Base for bottom-sheet dialogs. Subclasses override getHeight, and onStart applies that height
 * with full width at the bottom of a transparent window.
 */
package common.core.app.ui.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * A bottom sheet: full width, getHeight() tall, at the bottom of the screen.
 */
open class BaseDialog : DialogFragment() {

    /**
     * WRAP_CONTENT by default, so the sheet is as tall as its content.
     */
    open fun getHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 keeps the default dialog theme, without a title.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onStart() {
        super.onStart()
        val height = getHeight()
        // The dialog and its window exist by onStart. The safe calls skip layout when there is no
        // dialog.
        dialog?.window?.apply {
            // A transparent window background leaves only the content's own background visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
            setGravity(Gravity.BOTTOM)
        }
    }
}
