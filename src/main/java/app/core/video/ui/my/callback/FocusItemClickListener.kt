package app.core.video.ui.my.callback

import com.pridador.video.bean.RecFocusData
import com.pridador.video.ui.my.activity.UserProfileActivity
import app.core.video.ui.common.adapter.FocusAdapter

/** Opens the profile of a recommended user. */
class FocusItemClickListener(private val a: UserProfileActivity) : FocusAdapter.OnItemClickListener {
    override fun onItemClick(item: RecFocusData, position: Int) {
        UserProfileActivity.start(a, item.collectId, item.collectName ?: "", 3)
    }
}
