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
import app.core.video.api.UserApi
import com.cylara.app.R
import com.google.gson.Gson
import com.pridador.baselib.util.Preference
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.imageload.load
import com.pridador.video.bean.FansData
import com.pridador.video.bean.FollowedData
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.my.activity.AboutAppActivity
import com.pridador.video.ui.my.activity.AccountManageActivity
import com.pridador.video.ui.my.activity.EditUserInfoActivity
import com.pridador.video.ui.my.activity.FansListActivity
import com.pridador.video.ui.my.activity.FollowedActivity
import com.pridador.video.ui.my.activity.ServiceItemActivity
import com.pridador.video.ui.other.BindPhoneActivity
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_my.*

/** 我的 tab: the stored user's header, the account rows, and the 作品 / 喜欢 pages. */
class MyFragment : BaseFragment() {

    private val mUserInfo: String by Preference("userInfo", "", "userInfo")
    private val mUserToken: String by Preference("userToken", "", "userInfo")
    private val api by lazy { ServiceLocator.create(UserApi::class.java) }
    private val busDisposables = CompositeDisposable()
    private var userInfo: UserInfo? = null
    private var fansCount = 0
    private var followedCount = 0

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
                startActivity(Intent(requireContext(), FansListActivity::class.java)
                    .putExtra("count", fansCount.toString()))
            }
        }
        tv_my_followed.setOnClickListener {
            whenLoggedIn {
                startActivity(Intent(requireContext(), FollowedActivity::class.java)
                    .putExtra("count", followedCount.toString()))
            }
        }
        tv_my_account.setOnClickListener {
            whenLoggedIn { AccountManageActivity.startWith(requireContext()) }
        }
        tv_my_service.setOnClickListener {
            ServiceItemActivity.startWith(requireContext())
        }
        tv_my_about.setOnClickListener {
            AboutAppActivity.startWith(requireContext())
        }
        busDisposables.add(RxBus.getInstance().toObservable(UserInfo::class.java).subscribe { showHeader() })
        busDisposables.add(RxBus.getInstance().toObservable(LogoutUser::class.java).subscribe { showHeader() })
        showHeader()
    }

    override fun onDestroyView() {
        super.onDestroyView()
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
            fansCount = 0
            followedCount = 0
            showCounts()
            // The pages read the stored user, so they are dropped while nobody is logged in.
            layout_my_works.visibility = View.GONE
            vp_my.adapter = null
            return
        }
        iv_my_header.load(user.userPhoto, placeholderResId = R.drawable.img_header_default)
        tv_my_name.text = user.userName
        loadCounts()
        layout_my_works.visibility = View.VISIBLE
        if (vp_my.adapter == null) {
            vp_my.adapter = MyPagerAdapter(childFragmentManager)
            stl_my_tab.setViewPager(vp_my)
        }
    }

    private fun showCounts() {
        tv_my_fans.text = "粉丝 $fansCount"
        tv_my_followed.text = "关注 $followedCount"
    }

    // The stored user carries no counts: they are the sizes of the first pages the list screens show.
    private fun loadCounts() {
        val body = PostJsonBodyBuilder().add("major", hashMapOf("pageIndex" to 1, "pageSize" to 50)).build()
        api.getFans(mUserToken, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResultCallback<FansData>() {
                override fun onSuccess(data: FansData?) {
                    fansCount = data?.list?.size ?: 0
                    showCounts()
                }

                override fun onError(e: HException) {
                }
            })
        api.getFollowed(mUserToken, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResultCallback<FollowedData>() {
                override fun onSuccess(data: FollowedData?) {
                    followedCount = data?.list?.size ?: 0
                    showCounts()
                }

                override fun onError(e: HException) {
                }
            })
    }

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
