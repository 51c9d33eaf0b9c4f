package core.app.video.ui.other

import com.liaoinstan.springview.widget.SpringView
import com.pridador.video.ui.other.PlayVideoActivity

/** Only the footer is enabled: pulling up loads the next page of videos. */
class RefreshListener(private val activity: PlayVideoActivity) : SpringView.OnFreshListener {
    override fun onRefresh() {
    }

    override fun onLoadmore() {
        activity.loadPlayList()
    }
}
