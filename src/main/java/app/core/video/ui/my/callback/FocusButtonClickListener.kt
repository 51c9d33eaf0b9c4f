/*
 * Click handler for the profile's follow button, built by the detail callbacks with a collect type
 * and the server's follow state. Without a stored token it opens BindPhoneActivity. Otherwise it
 * sends handleFocus for the intent's uid. On success it keeps the new state in isCollected, so the
 * next tap toggles back, redraws the button and posts CollectParams on RxBus.
 */
package app.core.video.ui.my.callback

import android.view.View
import com.pridador.baselib.util.Preference
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.ui.my.activity.UserProfileActivity
import com.pridador.video.ui.other.BindPhoneActivity
import app.core.base.bus.RxBus
import app.core.feature.api.FocusApi
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** The profile's follow button: toggles following of the shown user or collection. */
class FocusButtonClickListener(
    private val activity: UserProfileActivity,
    private val collectType: Int,
    private var isCollected: Int
) : View.OnClickListener {
    private val focusApi by lazy { ServiceLocator.create(FocusApi::class.java) }
    private val mUserToken: String by Preference("userToken", "", "userInfo")

    override fun onClick(v: View) {
        if (mUserToken.isEmpty()) {
            BindPhoneActivity.start(activity)
            return
        }
        // The uid extra serves as collectId for both users and collections, and is 0 when missing.
        val collectId = activity.intent.getLongExtra("uid", 0)
        // Only 0 counts as not followed here, so 0 sends action 1 and any other value sends 0.
        val action = if (isCollected == 0) 1 else 0
        val major = hashMapOf<String, Any>("collectId" to collectId, "collectType" to collectType, "action" to action)
        focusApi.handleFocus(mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(activity.bindToLifecycle())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    isCollected = action
                    activity.updateFocusButton(action)
                    // CollectParams carries the new follow state in its collectType slot (as its listeners read it).
                    RxBus.getInstance().post(UserProfileActivity.CollectParams(action, collectId))
                }

                // Errors are dropped, so the button and isCollected stay as they were.
                override fun onError(e: HException) {
                }
            })
    }
}
