package app.core.video.ui.my.callback

import android.view.View
import android.widget.TextView
import com.cylara.app.R
import com.pridador.http.HException
import com.pridador.video.bean.OtherUserInfo
import com.pridador.video.ui.my.activity.UserProfileActivity
import common.core.net.ResultCallback

/** Shows how many a user follows and their follow state, and arms the follow button (users are collects of type 3). */
class UserDetailCallback(private val activity: UserProfileActivity) : ResultCallback<OtherUserInfo>() {
    override fun onSuccess(data: OtherUserInfo?) {
        if (data == null) return
        activity.updateFocusButton(data.isCollected)
        activity.findViewById<TextView>(R.id.tv_focus).text = data.focusNumber.toString()
        activity.findViewById<View>(R.id.btn_handle_focus)
            .setOnClickListener(FocusButtonClickListener(activity, activity.intent.getIntExtra("collectType", 3), data.isCollected))
    }

    override fun onError(e: HException) {
    }
}
