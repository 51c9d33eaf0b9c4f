/*
 * setViewPager builds one title per adapter page and links the row and the pager both ways. A tap
 * sets the pager's current item, and the page listener calls selectTab, which bolds that title and
 * scrolls it to the centre. Titles are built only in setViewPager, so a changed adapter needs
 * another call.
 */
package com.pridador.baselib.view.tablayout

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A row of page titles for a ViewPager: a tap selects the page, and the row follows page changes
 * (the current title is bold and scrolled into view).
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    private val tabsContainer = LinearLayout(context)
    private var viewPager: ViewPager? = null

    val tabCount: Int
        get() = tabsContainer.childCount

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selectTab(position)
        }
    }

    init {
        isHorizontalScrollBarEnabled = false
        // Stretches the title row to at least the view's width when the titles are short.
        isFillViewport = true
        addView(tabsContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(vp: ViewPager) {
        // Removes the listener from a previous pager so that pager stops driving this row.
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager = vp
        vp.addOnPageChangeListener(pageListener)
        tabsContainer.removeAllViews()
        // 12 dp of side padding; for example, 36 px at density 3.
        val padding = (12 * resources.displayMetrics.density).toInt()
        // A pager with no adapter gives an empty row.
        for (i in 0 until (vp.adapter?.count ?: 0)) {
            val title = TextView(context)
            title.text = vp.adapter?.getPageTitle(i)
            title.gravity = Gravity.CENTER
            title.setPadding(padding, 0, padding, 0)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            title.setOnClickListener { vp.currentItem = i }
            tabsContainer.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Attaching fires no page change, so the current page is marked here.
        selectTab(vp.currentItem)
    }

    /**
     * The index must be below tabCount; otherwise the cast of null throws.
     */
    fun getTitleView(index: Int): TextView = tabsContainer.getChildAt(index) as TextView

    private fun selectTab(position: Int) {
        for (i in 0 until tabCount) {
            getTitleView(i).typeface = if (i == position) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        val current = tabsContainer.getChildAt(position) ?: return
        // Posted so that left and width come from a finished layout. For example, a 100 px title
        // at left 900 in a 1000 px view scrolls to 450; a negative target stops at 0.
        post { smoothScrollTo(current.left - (width - current.width) / 2, 0) }
    }
}
