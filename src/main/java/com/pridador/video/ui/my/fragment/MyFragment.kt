/*
 * Builds the 我的 tab around a UserInfo parsed from the JSON stored in the "userInfo" preference.
 * showHeader re-reads that preference and redraws the header, the counts and the pages. It runs
 * when the view is created, whenever the RxBus delivers a UserInfo or LogoutUser event, and on
 * result codes 1000 to 1002. whenLoggedIn depends on the userInfo that showHeader sets: it either
 * runs the action or sends the user to BindPhoneActivity. The bus subscriptions are collected in
 * busDisposables and cleared together with the view.
 */
package com.pridador.video.ui.my.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.core.base.bus.RxBus
import app.core.base.ui.BaseFragment
import app.core.base.ui.BaseTabPagerAdapter
import com.cylara.app.R
import com.google.gson.Gson
import com.pridador.baselib.util.Preference
import com.pridador.imageload.load
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.my.activity.AboutAppActivity
import com.pridador.video.ui.my.activity.AccountManageActivity
import com.pridador.video.ui.my.activity.EditUserInfoActivity
import com.pridador.video.ui.my.activity.FansListActivity
import com.pridador.video.ui.my.activity.FollowedActivity
import com.pridador.video.ui.my.activity.ServiceItemActivity
import com.pridador.video.ui.other.BindPhoneActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_my.*

/** 我的 tab: the stored user's header, the account rows, and the 作品 / 喜欢 pages. */
class MyFragment : BaseFragment() {

    // Read through the Preference delegate whenever showHeader parses the stored user.
    private val mUserInfo: String by Preference("userInfo", "", "userInfo")
    // Holds both RxBus subscriptions so onDestroyView can drop them. clear() is used rather than
    // dispose() so the same container can take new subscriptions when the view is created again.
    private val busDisposables = CompositeDisposable()
    // Cached login state: null means logged out. Only showHeader sets it; whenLoggedIn and the
    // fans and followed clicks read it.
    private var userInfo: UserInfo? = null

    companion object {
        fun newInstance(): Fragment {
            return MyFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layout_my_header.setOnClickListener {
            whenLoggedIn { EditUserInfoActivity.start(this) }
        }
        tv_my_fans.setOnClickListener {
            whenLoggedIn {
                // The !! cannot fail here, because whenLoggedIn only runs the action when userInfo
                // is not null.
                startActivity(Intent(requireContext(), FansListActivity::class.java)
                    .putExtra("count", userInfo!!.fansNumber.toString()))
            }
        }
        tv_my_followed.setOnClickListener {
            whenLoggedIn {
                // The count comes from the cached user, so it is the value from the last
                // showHeader run.
                startActivity(Intent(requireContext(), FollowedActivity::class.java)
                    .putExtra("count", userInfo!!.focusNumber.toString()))
            }
        }
        tv_my_account.setOnClickListener {
            whenLoggedIn { AccountManageActivity.startWith(requireContext()) }
        }
        tv_my_service.setOnClickListener {
            // Service terms and About open without a login check.
            ServiceItemActivity.startWith(requireContext())
        }
        tv_my_about.setOnClickListener {
            AboutAppActivity.startWith(requireContext())
        }
        // Event payloads are ignored, and both events just trigger a fresh read of the preference.
        // The stored user must therefore be saved before either event is posted, or the header
        // shows the old state.
        busDisposables.add(RxBus.getInstance().toObservable(UserInfo::class.java).subscribe { showHeader() })
        busDisposables.add(RxBus.getInstance().toObservable(LogoutUser::class.java).subscribe { showHeader() })
        // Draws the initial state so that userInfo is set before any click is handled.
        showHeader()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops bus events from reaching the synthetic views after they are gone.
        busDisposables.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // EditUserInfoActivity answers 1000 (name and avatar), 1001 (name) or 1002 (avatar).
        if (resultCode in 1000..1002) {
            showHeader()
        }
    }

    private fun whenLoggedIn(action: () -> Unit) {
        if (userInfo == null) {
            // While logged out, every guarded click goes to phone binding instead.
            BindPhoneActivity.start(requireContext())
        } else {
            action()
        }
    }

    private fun showHeader() {
        // Gson gives null when no user is stored.
        userInfo = Gson().fromJson(mUserInfo, UserInfo::class.java)
        val user = userInfo
        if (user == null) {
            iv_my_header.setImageResource(R.drawable.img_header_default)
            tv_my_name.text = "登录/注册"
            showCounts(0, 0)
            // The pages read the stored user, so they are dropped while nobody is logged in.
            layout_my_works.visibility = View.GONE
            vp_my.adapter = null
            return
        }
        iv_my_header.load(user.userPhoto, placeholderResId = R.drawable.img_header_default)
        tv_my_name.text = user.userName
        showCounts(user.fansNumber, user.focusNumber)
        layout_my_works.visibility = View.VISIBLE
        // Only the first logged-in redraw builds the adapter and links the tab strip, so later
        // refreshes keep the current pages and the selected tab.
        if (vp_my.adapter == null) {
            vp_my.adapter = MyPagerAdapter(childFragmentManager)
            stl_my_tab.setViewPager(vp_my)
        }
    }

    private fun showCounts(fans: Int, followed: Int) {
        tv_my_fans.text = "粉丝 $fans"
        tv_my_followed.text = "关注 $followed"
    }

    // Two fixed pages: position 0 is MyProductFragment and any other position is MyLikedFragment.
    // titles sets both the page count and the tab labels, so adding a page means changing both
    // getItem and titles.
    private class MyPagerAdapter(fm: FragmentManager) : BaseTabPagerAdapter(fm) {

        private val titles = arrayOf("作品", "喜欢")

        override fun getItem(position: Int): Fragment {
            return if (position == 0) MyProductFragment() else MyLikedFragment()
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
