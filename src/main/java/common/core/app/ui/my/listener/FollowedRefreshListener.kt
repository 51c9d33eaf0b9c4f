package common.core.app.ui.my.listener

import com.liaoinstan.springview.widget.SpringView
import com.pridador.video.ui.my.activity.FollowedActivity

/** Pull-down and pull-up both reload the followed list (it always holds page 1). */
class FollowedRefreshListener(private val activity: FollowedActivity) : SpringView.OnFreshListener {
    override fun onRefresh() {
        activity.loadFollowed()
    }

    override fun onLoadmore() {
        activity.loadFollowed()
    }
}
