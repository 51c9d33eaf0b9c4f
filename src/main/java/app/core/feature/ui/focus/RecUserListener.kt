/*
 * Handles the follow button on a recommended-user row. Without a stored user token it opens
 * BindPhoneActivity instead. Otherwise it sends handleFocus with the toggled action on an IO
 * thread. On success, back on the main thread, it stores the new state in the row's data, redraws
 * that row and posts CollectParams on RxBus.
 */
package app.core.feature.ui.focus

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.pridador.baselib.util.Preference
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.RecFocusData
import com.pridador.video.ui.focus.adapter.RecUserAdapter
import com.pridador.video.ui.my.activity.UserProfileActivity
import com.pridador.video.ui.other.BindPhoneActivity
import app.core.base.bus.RxBus
import app.core.feature.api.FocusApi
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Follows or unfollows a listed user (type = its collectType), refreshes its row in [users] and tells the other screens. */
class RecUserListener(owner: LifecycleOwner, private val users: () -> RecyclerView?) : RecUserAdapter.OnFollowClickListener {
    /**
     * Tied to the owner passed in, so the request is dropped when that owner's lifecycle ends.
     */
    private val lifecycleProvider = AndroidLifecycle.createLifecycleProvider(owner)
    private val focusApi by lazy { ServiceLocator.create(FocusApi::class.java) }
    /**
     * Stored under userToken in the userInfo preferences. An empty value counts as signed out.
     */
    private val mUserToken: String by Preference("userToken", "", "userInfo")

    override fun onFollowClick(position: Int, data: RecFocusData, type: Int) {
        if (mUserToken.isEmpty()) {
            BindPhoneActivity.start(users()!!.context)
            return
        }
        val user = data
        // An isCollected of 1 means followed, so it sends action 0 to unfollow. Any other value
        // sends 1.
        val action = if (user.isCollected == 1) 0 else 1
        val major = hashMapOf<String, Any>("collectId" to user.collectId, "collectType" to type, "action" to action)
        focusApi.handleFocus(mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(lifecycleProvider.bindToLifecycle())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    // The row changes only after the server accepts, so a failed request leaves
                    // the button as it was.
                    user.isCollected = action
                    users()?.adapter?.notifyItemChanged(position)
                    // CollectParams carries the new follow state in its collectType slot (as its listeners read it).
                    RxBus.getInstance().post(UserProfileActivity.CollectParams(action, user.collectId))
                }

                // Failures are dropped without any message.
                override fun onError(e: HException) {
                }
            })
    }
}
