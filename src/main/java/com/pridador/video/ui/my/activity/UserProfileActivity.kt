/*
 * Shows a profile screen for a user or a collection, with a title, a follow button and a
 * four-column grid of recommended accounts to follow. `onCreate` reads the extras set by
 * `Launcher.start` and parses the cached logged-in `UserInfo` from preferences. It then sends
 * either a user-detail or a collection-detail request, whose results go to `UserDetailCallback` or
 * `CollectDetailCallback` with this activity. Every request body is built from the shared `major`
 * map, which is cleared and refilled per request and wrapped by `content`. A bus subscription
 * replaces the cached user and reloads recommendations until `onDestroy` unregisters it.
 */
package com.pridador.video.ui.my.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.video.bean.AuthorTagInfo
import com.pridador.video.bean.OtherUserInfo
import com.pridador.video.bean.RecUserData
import com.pridador.video.bean.UserInfo

import app.core.base.bus.RxBus
import common.core.net.RequestBody
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import app.core.feature.api.FocusApi
import app.core.video.api.UserApi
import app.core.video.ui.common.adapter.FocusAdapter
import app.core.video.ui.my.callback.CollectDetailCallback
import app.core.video.ui.my.callback.FocusItemClickListener
import app.core.video.ui.my.callback.UserDetailCallback

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_user_profile.*

class UserProfileActivity : BaseActivity() {
    private val api: UserApi by lazy { ServiceLocator.create(UserApi::class.java) }
    private val focusApi: FocusApi by lazy { ServiceLocator.create(FocusApi::class.java) }
    // Shared parameter map reused by every request; `content` serializes it at call time, so
    // clearing it afterwards does not alter a body already built.
    private val major: HashMap<String, Any> by lazy {
        HashMap<String, Any>()
    }
    // Read from and written to the "userInfo" preference store under key "userToken", defaulting
    // to an empty string.
    private var mUserToken: String by Preference("userToken", "", "userInfo")
    // JSON text of the logged-in user, parsed once in `onCreate`.
    private var mUserInfo: String by Preference("userInfo", "", "userInfo")
    private var focusAdapter: FocusAdapter? = null
    private var userInfo: UserInfo? = null
    private var busSubscription: Disposable? = null
    private var otherUserInfo: OtherUserInfo? = null
    private var authorTagInfo: AuthorTagInfo? = null
    var isActive = true

    companion object Launcher {
        /**
         * `uid` is the user id when `collectType` is 3 and is sent as `collectId` for any other
         * type; `name` becomes the title.
         */
        fun start(context: Context, uid: Long, name: String, collectType: Int) {
            val intent = Intent(context, UserProfileActivity::class.java)
            intent.putExtra("uid", uid)
            intent.putExtra("name", name)
            intent.putExtra("collectType", collectType)
            context.startActivity(intent)
        }
    }

    override val backgroundColor: Int get() {
        return ContextCompat.getColor(this, R.color.color_F8F8F8)
    }

    class CollectParams(var collectType: Int, var collectId: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        include_titile.setBackgroundColor(ContextCompat.getColor(this, R.color.color_F8F8F8))
        tv_title_name.text = intent.getStringExtra("name")
        val focusManager = GridLayoutManager(this, 4)
        rv_rec_focus.layoutManager = focusManager

        /**
         * The result can be null, which is why the click handler and others test `userInfo` before
         * use.
         */
        userInfo = Gson().fromJson<UserInfo>(mUserInfo, object : TypeToken<UserInfo>() {
        }.type)
        /**
         * A missing extra falls back to 3, so a launch without `collectType` fetches user detail.
         */
        var collectType = intent.getIntExtra("collectType", 3)
        if (collectType == 3) {
            // Here `major` is still empty, so the body is {"major":{}} and the id travels only as
            // the first argument.
            val call = api.getUserDetail(
                    intent.getLongExtra("uid", 0), mUserToken, content(major))
            call.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(UserDetailCallback(this))
        } else {
            // Type 2 hides the follow label and count but keeps their layout space, since
            // INVISIBLE is used rather than GONE.
            if (collectType == 2) {
                tv_focus_txt.visibility = View.INVISIBLE
                tv_focus.visibility = View.INVISIBLE
            }
            major.clear()
            major["collectId"] = intent.getLongExtra("uid", 0)
            // This branch is reached only when the extra was present, so the fallback 0 is never
            // used and the value equals `collectType`.
            major["collectType"] = intent.getIntExtra("collectType", 0)
            val call = api.getCollectDetail(
                    mUserToken, content(major))
            call.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(CollectDetailCallback(this))
        }


        //关注推荐
        loadRecommendedFocus()

        iv_title_back.setOnClickListener {
            finish()
        }

        /**
         * Prefers the visible title; falls back to the cached nickname, and does nothing if both
         * are missing.
         */
        iv_flex_info.setOnClickListener {
            if (tv_title_name.text.isNotEmpty()) {
                UserInfoActivity.start(this, name = tv_title_name.text.toString())
            } else if (userInfo != null) {
                UserInfoActivity.start(this, name = userInfo!!.nickName)
            }
        }
        /** 收到用户信息消息时更新用户信息并刷新推荐关注 */
        busSubscription = RxBus.getInstance().toObservable(UserInfo::class.java)
                .subscribe { userInfo: UserInfo ->
                    this.userInfo = userInfo
                    // Each bus event sends a fresh recommendation request, replacing the grid
                    // contents on success.
                    loadRecommendedFocus()
                }
    }

    // Requests page 1 with 4 entries, matching the span count of 4 set on the grid.
    private fun loadRecommendedFocus() {
        major.clear()
        major["pageIndex"] = 1
        major["pageSize"] = 4
        val call = focusApi.getRecommendUsers(mUserToken, content(major))
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : ResultCallback<RecUserData?>() {
                    override fun onSuccess(data: RecUserData?) {
                        // A null payload leaves the grid unchanged; errors are also ignored in
                        // `onError`.
                        data?.let {
                            // The first success creates the adapter and click listener; later
                            // successes reuse it and swap its list, so the listener is attached
                            // once.
                            when (focusAdapter) {
                                null -> {
                                    focusAdapter = FocusAdapter(this@UserProfileActivity, data.list, false, 4)
                                    focusAdapter?.itemClickListener = FocusItemClickListener(this@UserProfileActivity)
                                    rv_rec_focus.adapter = focusAdapter
                                }
                                else -> {
                                    val adapter = focusAdapter!!
                                    adapter.dataList.clear()
                                    adapter.dataList.addAll(data.list)
                                    adapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }

                    override fun onError(e: HException) {
                    }
                })
    }


    override fun shouldUseTitleBar(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Network calls end through `bindToLifecycle`, but the bus subscription is separate and
        // must be released here.
        busSubscription?.let { RxBus.getInstance().unregister(it) }
    }

    /** 以 "major" 为键包装参数，生成 JSON 请求体 */
    private fun content(params: HashMap<String, Any>): RequestBody {
        val map = HashMap<String, Any>()
        map["major"] = params
        // For example, pageIndex 1 and pageSize 4 become {"major":{"pageIndex":1,"pageSize":4}},
        // though `HashMap` key order is not fixed.
        return RequestBody(Gson().toJson(map), null)
    }

    // A value of 0 shows the gradient "+ 关注" style; any other value shows "已关注" with a flat
    // colour. `initTextView` is called last in both cases, after all the setters have run.
    fun updateFocusButton(isCollected: Int) {
        if (isCollected == 0) {
            btn_handle_focus.setHasGradient(true)
            btn_handle_focus.isClickable = true
            btn_handle_focus.isEnabled = true
            btn_handle_focus.setText("+ 关注")
            btn_handle_focus.setGradientNormalStartColor(ContextCompat.getColor(this, R.color.color_FF4D4C))
            btn_handle_focus.setGradientNormalEndColor(ContextCompat.getColor(this, R.color.color_FE6E47))
            btn_handle_focus.setGradientPressStartColor(ContextCompat.getColor(this, R.color.color_FF4D4C))
            btn_handle_focus.setGradientPressEndColor(ContextCompat.getColor(this, R.color.color_FE6E47))
            btn_handle_focus.initTextView()
        } else {
            btn_handle_focus.setHasGradient(true)
            btn_handle_focus.isClickable = true
            btn_handle_focus.isEnabled = true
            btn_handle_focus.setText("已关注")
            btn_handle_focus.setGradientNormalStartColor(ContextCompat.getColor(this, R.color.color_FAEBEB))
            btn_handle_focus.setGradientNormalEndColor(ContextCompat.getColor(this, R.color.color_FAEBEB))
            btn_handle_focus.setGradientPressStartColor(ContextCompat.getColor(this, R.color.color_FAEBEB))
            btn_handle_focus.setGradientPressEndColor(ContextCompat.getColor(this, R.color.color_FAEBEB))
            btn_handle_focus.initTextView()
        }
    }
}
