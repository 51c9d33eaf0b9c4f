package app.core.video.ui.widget.scroll

import android.view.View

object ScrollSupport {

    // A page that hands its scrolling view to the screen around it.
    interface ScrollableChild {
        fun getScrollableView(): View
    }
}
