package com.pridador.video.ui.customview

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager that snaps one page at a time and reports the page that settles; the
 * first page is reported once it has been laid out.
 */
class ViewPagerLayoutManager(context: Context, orientation: Int) :
    LinearLayoutManager(context, orientation, false) {

    var onViewPagerListener: OnViewPagerListener? = null
    private val snapHelper = PagerSnapHelper()
    private var recyclerView: RecyclerView? = null
    private var selectedPosition = RecyclerView.NO_POSITION

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
        snapHelper.attachToRecyclerView(view)
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        if (selectedPosition == RecyclerView.NO_POSITION && childCount > 0) {
            // Reported after this layout pass, so the listener may start the page's player.
            recyclerView?.post { select(findFirstVisibleItemPosition()) }
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            snapHelper.findSnapView(this)?.let { select(getPosition(it)) }
        }
    }

    private fun select(position: Int) {
        if (position == selectedPosition || position == RecyclerView.NO_POSITION) return
        selectedPosition = position
        onViewPagerListener?.onPageSelected(position, position == itemCount - 1)
    }

    interface OnViewPagerListener {
        fun onPageSelected(position: Int, isBottom: Boolean)
    }
}
