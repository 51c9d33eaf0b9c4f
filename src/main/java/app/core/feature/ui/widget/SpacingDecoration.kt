package app.core.feature.ui.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.pridador.baselib.util.ScreenUtil

/** 2-column staggered grid: 8dp at the outer edges and between the columns (24dp per row in all). */
class SpacingDecoration : RecyclerView.ItemDecoration() {
    private val space = ScreenUtil.dp2px(8f)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val params = view.layoutParams as StaggeredGridLayoutManager.LayoutParams
        if (params.spanIndex == 0) {
            outRect.set(space, space, space / 2, 0)
        } else {
            outRect.set(space / 2, space, space, 0)
        }
    }
}
