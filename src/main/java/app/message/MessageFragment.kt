/*
 * Shows the message screen's two-tab pager ("互动", "通知") once a user token is present. loadData
 * subscribes to LogoutUser and UserInfo events on the app's RxBus. If a stored token already
 * exists, it builds the pager at once. A UserInfo event builds the pager only when no adapter
 * exists yet, so a later login fills the screen without a second adapter. onResume reapplies the
 * status bar mode and style each time the fragment returns.
 */
package app.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.core.base.bus.RxBus
import app.core.base.ui.BaseFragment2
import app.core.common.util.statusbar.mode.StatusBarModeUtil
import app.core.common.util.statusbar.style.StatusBarStyleUtil
import app.core.feature.ui.message.adapter.MessagePagerAdapter
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.UserInfo
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.fragment_message.*

class MessageFragment : BaseFragment2() {

    // Delegated to Preference under key "userToken" in the "userInfo" store, with an empty
    // default. When it is empty, loadData skips the immediate pager setup.
    private var mUserToken by Preference("userToken", "", "userInfo")

    private var userInfoSubscription: Disposable? = null
    private var logoutSubscription: Disposable? = null
    private var pagerAdapter: MessagePagerAdapter? = null

    companion object {
        fun createInstance(): MessageFragment = MessageFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun loadData() {

        logoutSubscription =
            RxBus.getInstance().toObservable(
                LogoutUser::class.java
            )
                .subscribe(LogoutUserConsumer.instance)

        userInfoSubscription = RxBus.getInstance().toObservable(
            UserInfo::class.java
        )
            .subscribe(object : Consumer<UserInfo?> {
                override fun accept(userInfo: UserInfo?) {
                    // Skips the rebuild when the token check below, or an earlier UserInfo event,
                    // has already set the adapter.
                    if (pagerAdapter == null) {
                        val tabs = listOf<String>("互动", "通知")
                        pagerAdapter = MessagePagerAdapter(childFragmentManager, tabs)
                        // The handler touches views directly, so it depends on an event arriving
                        // while this fragment's view exists.
                        vp_message.adapter = pagerAdapter
                        stl_msg_tab.setViewPager(vp_message)
                    }
                }
            })
        // This runs after the subscriptions are made, so a UserInfo event that arrives later sees
        // the adapter set here and leaves it alone.
        if (mUserToken.isNotEmpty()) {
            val tabs = listOf<String>("互动", "通知")
            pagerAdapter = MessagePagerAdapter(childFragmentManager, tabs)
            vp_message.adapter = pagerAdapter
            stl_msg_tab.setViewPager(vp_message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        StatusBarModeUtil.setStatusBarMode(requireActivity(), true)
        StatusBarStyleUtil.applyStyle(requireActivity())
    }

    // Both bus subscriptions live until onDestroyView, as loadData makes them for each view. Each is
    // released only if loadData has set it.
    override fun onDestroyView() {
        super.onDestroyView()
        userInfoSubscription?.let { RxBus.getInstance().unregister(it) }
        logoutSubscription?.let { RxBus.getInstance().unregister(it) }
    }
}
