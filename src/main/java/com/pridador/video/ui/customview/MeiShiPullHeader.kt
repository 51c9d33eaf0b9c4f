/*
 * Gives SpringView a single label as its pull header and swaps the label's text when the refresh
 * animation starts and finishes.
 */
package com.pridador.video.ui.customview

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.liaoinstan.springview.widget.SpringView

/**
 * Pull-to-refresh header: a centred label that reads 正在刷新… while the refresh runs.
 */
class MeiShiPullHeader(context: Context) : SpringView.DragHander {

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        text = PULL_TEXT
        setTextColor(0xFF999999.toInt())
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(0, padding, 0, padding)
    }

    /**
     * Returns the same TextView on every call and ignores the inflater and parent.
     */
    override fun getView(inflater: LayoutInflater, viewGroup: ViewGroup): View = label

    override fun onStartAnim() {
        label.text = "正在刷新…"
    }

    override fun onFinishAnim() {
        // Restores the pull prompt, so the next pull shows it again.
        label.text = PULL_TEXT
    }

    companion object {
        private const val PULL_TEXT = "下拉刷新"
    }
}
