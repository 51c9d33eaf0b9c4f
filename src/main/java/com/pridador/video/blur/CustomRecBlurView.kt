package com.pridador.video.blur

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Dims the picture behind it with a translucent dark fill.
 */
class CustomRecBlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    init {
        setBackgroundColor(0x99000000.toInt())
    }
}
