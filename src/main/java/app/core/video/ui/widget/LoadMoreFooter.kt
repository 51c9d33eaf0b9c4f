/*
 * A centred TextView built in getView is the footer. The enabled property chooses its text.
 * Setting enabled rewrites the label at once if the view exists; otherwise getView picks up the
 * current value when it builds the view.
 */
package app.core.video.ui.widget

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.liaoinstan.springview.widget.SpringView
import com.pridador.baselib.util.ScreenUtil

/**
 * SpringView load-more footer: shows "加载中…" while enabled, [noMoreText] once nothing more loads.
 */
class LoadMoreFooter(private val noMoreText: String) : SpringView.DragHander {

    /**
     * Without an argument, the no-more label is 没有更多了.
     */
    constructor() : this("没有更多了")

    private var textView: TextView? = null

    var enabled: Boolean = true
        set(value) {
            field = value
            textView?.text = footerText()
        }

    override fun getView(inflater: LayoutInflater, viewGroup: ViewGroup): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            val padding = ScreenUtil.dp2px(12f)
            setPadding(0, padding, 0, padding)
            setTextColor(Color.parseColor("#98989B"))
            textSize = 13f
            text = footerText()
            // The view is kept so that later changes to enabled can update its text.
            textView = this
        }

    private fun footerText(): String = if (enabled) "加载中…" else noMoreText
}
