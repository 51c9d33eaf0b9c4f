/*
 * On a collection-detail result, it sets the profile's follow button from isCollected. It then
 * installs a FocusButtonClickListener seeded with that state and the intent's collectType, which
 * defaults to 0. A null result or an error leaves the button untouched.
 */
package app.core.video.ui.my.callback

import android.view.View
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.video.bean.AuthorTagInfo
import com.pridador.video.ui.my.activity.UserProfileActivity
import common.core.net.ResultCallback

/** Shows a collection's follow state and arms the follow button. */
class CollectDetailCallback(private val activity: UserProfileActivity) : ResultCallback<AuthorTagInfo>() {
    override fun onSuccess(data: AuthorTagInfo?) {
        if (data == null) return
        activity.updateFocusButton(data.isCollected)
        activity.findViewById<View>(R.id.btn_handle_focus)
            .setOnClickListener(FocusButtonClickListener(activity, activity.intent.getIntExtra("collectType", 0), data.isCollected))
    }

    override fun onError(e: HException) {
    }
}
