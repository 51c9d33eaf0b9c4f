package app.core.video.ui.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pridador.baselib.util.ScreenUtil

/**
 * 1 dp gaps between the cells of a 3-column grid (the adapters size cells as (screen - 2 dp) / 3).
 */
class GridSpacingDecoration : RecyclerView.ItemDecoration() {

    private val spacing = ScreenUtil.dp2px(1f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position % SPAN_COUNT > 0) outRect.left = spacing
        if (position >= SPAN_COUNT) outRect.top = spacing
    }

    companion object {
        private const val SPAN_COUNT = 3
    }
}
