/*
 * A scrolling text view whose makeTextView supplies each MarqueeTextView it shows, styled with
 * color_EFBA6C at 13sp. Both constructors only forward to BaseScrollTextView.
 */
package com.pridador.video.ui.customview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import com.haohaohu.autoscrolltextview.BaseScrollTextView
import com.haohaohu.autoscrolltextview.MarqueeTextView
import com.cylara.app.R

class WithDrawScrollView : BaseScrollTextView {
    constructor(context: Context?) : super(context)
    override fun makeTextView(): MarqueeTextView {
        val view = MarqueeTextView(context)
        view.setTextColor(resources.getColor(R.color.color_EFBA6C))
        // The size unit is sp, so the text follows the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        return view
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
}
