/*
 * Grid tap handler that opens UserProfileActivity for the tapped item's collectId and name. It
 * uses an empty name when the name is null and always passes the fixed value 3.
 */
package app.core.video.ui.my.callback

import com.pridador.video.bean.RecFocusData
import com.pridador.video.ui.my.activity.UserProfileActivity
import app.core.video.ui.common.adapter.FocusAdapter

/** Opens the profile of a recommended user. */
class FocusItemClickListener(private val activity: UserProfileActivity) : FocusAdapter.OnItemClickListener {
    override fun onItemClick(item: RecFocusData, position: Int) {
        UserProfileActivity.start(activity, item.collectId, item.collectName ?: "", 3)
    }
}
