package common.core.app.ui.my.listener

import com.liaoinstan.springview.widget.SpringView
import com.pridador.video.ui.my.activity.FansListActivity

/** Pull-down and pull-up both reload the fan list (it always holds page 1). */
class FansRefreshListener(private val activity: FansListActivity) : SpringView.OnFreshListener {
    override fun onRefresh() {
        activity.loadFans()
    }

    override fun onLoadmore() {
        activity.loadFans()
    }
}
