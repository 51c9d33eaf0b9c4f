package core.app.video.ui.other

import com.pridador.video.ui.customview.ViewPagerLayoutManager
import com.pridador.video.ui.other.PlayVideoActivity

/** Plays the page that settled, releasing the one left (the footer, RefreshListener, loads more at the end). */
class PageChangeListener(private val activity: PlayVideoActivity) : ViewPagerLayoutManager.OnViewPagerListener {
    override fun onPageSelected(position: Int, isBottom: Boolean) {
        if (position != activity.playPosition) {
            activity.findPlayerAt(activity.playPosition)?.release()
        }
        activity.playPosition = position
        activity.findPlayerAt(position)?.startPlayLogic()
    }
}
