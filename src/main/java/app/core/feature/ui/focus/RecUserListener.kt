package app.core.feature.ui.focus

import androidx.recyclerview.widget.RecyclerView
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.RecFocusData
import com.pridador.video.ui.focus.FocusFragment
import com.pridador.video.ui.focus.adapter.RecUserAdapter
import com.pridador.video.ui.my.activity.UserProfileActivity
import com.pridador.video.ui.other.BindPhoneActivity
import app.core.base.bus.RxBus
import app.core.feature.api.FocusApi
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Follows or unfollows a recommended user (type = its collectType) and tells the other screens. */
class RecUserListener(private val f: FocusFragment) : RecUserAdapter.OnFollowClickListener {
    private val focusApi by lazy { ServiceLocator.create(FocusApi::class.java) }
    private val mUserToken: String by Preference("userToken", "", "userInfo")

    override fun onFollowClick(position: Int, data: RecFocusData, type: Int) {
        if (mUserToken.isEmpty()) {
            BindPhoneActivity.start(f.requireContext())
            return
        }
        val user = data
        val action = if (user.isCollected == 1) 0 else 1
        val major = hashMapOf<String, Any>("collectId" to user.collectId, "collectType" to type, "action" to action)
        focusApi.handleFocus(mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(f.bindToLifecycle())
            .subscribe(object : ResultCallback<Any>() {
                override fun onSuccess(data: Any?) {
                    user.isCollected = action
                    f.view?.findViewById<RecyclerView>(R.id.rv_user_list)?.adapter?.notifyItemChanged(position)
                    // CollectParams carries the new follow state in its collectType slot (as its listeners read it).
                    RxBus.getInstance().post(UserProfileActivity.CollectParams(action, user.collectId))
                }

                override fun onError(e: HException) {
                }
            })
    }
}
