/*
 * Shows the signed-in user's masked phone number and lets them bind or unbind a WeChat account.
 * onCreate connects the AccountManagerModel LiveData to the views, loads the current third-party
 * binding for the stored token, and subscribes to WXBean events on RxBus. Each event's
 * authorization code is passed to bindWechat. The thirdInfo field caches the last loaded binding,
 * and bind and unbind results change it in place. The WeChat row's click reads its userName and
 * userAvatar to choose between starting authorization and showing the unbind confirmation.
 */
package com.pridador.video.ui.my.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.ThirdInfo
import com.pridador.video.bean.UserInfo
import com.pridador.video.bean.WXBean
import com.pridador.video.ui.my.viewmodel.AccountManagerModel
import com.pridador.video.ui.other.VerifyPhoneActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.android.synthetic.main.activity_account_manage.*
import lib.common.base.widget.toast.ToastHelper
import app.core.base.bus.RxBus
import common.core.net.ServiceLocator as ServiceFactory
import base.common.api.account.AccountApi
import app.common.video.ui.dialog.ConfirmDialog

class AccountManageActivity : BaseActivity() {

    /**
     * Stays null until thirdInfo() first emits; while it is null, the WeChat row's handler does
     * nothing.
     */
    private var thirdInfo: ThirdInfo? = null //微信绑定
    /**
     * Built on first show; mUserToken is read only when the user confirms, so the latest token is
     * used.
     */
    private val unbindDialog by lazy {
        ConfirmDialog(this, "您是否要解除绑定,解除后微信将无法登录", "取消", "解除绑定").apply {
            listener = object : ConfirmDialog.ConfirmListener {
                override fun onConfirm() {
                    viewModel.unbindWechat(mUserToken)
                }
            }
        }
    }

    private var busSubscription: Disposable? = null

    /**
     * Read only by the bindError observer, where an empty value combined with error code 1 selects
     * the fixed retry message.
     */
    private var authRemark: String = ""
    /**
     * Filled from wxUserInfo() and copied into the label and thirdInfo on a successful bind; both
     * stay empty if no profile arrived first.
     */
    private var wxNickname: String = ""
    private var wxAvatarUrl: String = ""

    /**
     * Both fields are read through Preference delegates in the "userInfo" store. mUserInfo holds
     * the user as JSON, parsed in onResume, and mUserToken goes with each load, bind and unbind
     * request here.
     */
    private var mUserInfo by Preference("userInfo", "", "userInfo")
    private var mUserToken by Preference("userToken", "", "userInfo")

    private val api by lazy { ServiceFactory.create(AccountApi::class.java) }

    private val viewModel by viewModels<AccountManagerModel>()

    companion object {

        fun startWith(context: Context) {
            context.startActivity(Intent(context, AccountManageActivity::class.java))
        }
    }



    private fun setupTitle() {
        layout_title.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white))
        tv_title_name.text = "账号管理"
    }

    private fun setupListeners() {
        iv_title_back.setOnClickListener {
            finish()
        }
        layout_phone.setOnClickListener { VerifyPhoneActivity.start(this@AccountManageActivity) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_manage)
        setupTitle()
        setupListeners()

        // Clearing the cached name and avatar makes the next tap on the WeChat row start
        // authorization instead of offering to unbind.
        viewModel.unbindSuccess().observe(this, { aBoolean ->
            ToastHelper.show(this@AccountManageActivity, "解除绑定成功")
            thirdInfo?.type = null
            thirdInfo?.userAvatar = null
            thirdInfo?.userName = null
            tv_wechat_name.text = "点击绑定"
        })

        viewModel.unbindError().observe(this, { hException: HException ->
            ToastHelper.show(this@AccountManageActivity, hException.responseMessage.toString())
        })

        viewModel.thirdInfo().observe(this, { thirdInfo ->
            this.thirdInfo = thirdInfo
            // A null binding leaves the label unchanged; a binding with neither a name nor an
            // avatar counts as unbound.
            if (thirdInfo != null) {
                if (thirdInfo.userName == null && thirdInfo.userAvatar == null) {
                    tv_wechat_name.text = "点击绑定"
                } else {
                    tv_wechat_name.text = thirdInfo.userName
                }
            }
            // The WeChat click handler is installed only once a binding result arrives, so taps
            // before that do nothing.
            setupWechatClick()
        })

        // A load failure shows the unbound label but leaves thirdInfo as it was.
        viewModel.thirdInfoError().observe(this, { hException ->
            tv_wechat_name.text = "点击绑定"
        })

        viewModel.wxUserInfo().observe(this, { wxUserInfoBean ->
            wxNickname = wxUserInfoBean.nickname
            wxAvatarUrl = wxUserInfoBean.headimgurl
        })

        // A null result is ignored. On success, the label and cached binding take the WeChat
        // nickname and avatar, so the row offers unbinding next.
        viewModel.bindResult().observe(this, { userInfo ->
            if (userInfo != null) {
                ToastHelper.show(this@AccountManageActivity, "绑定成功")
                tv_wechat_name.text = wxNickname
                thirdInfo?.userName = wxNickname
                thirdInfo?.userAvatar = wxAvatarUrl
            }
        })

        viewModel.bindError().observe(this, { hException: HException ->
            if (hException.code == 1 && authRemark.isEmpty()) {
                ToastHelper.show(this@AccountManageActivity, "授权验证失败,请重试")
            } else {
                ToastHelper.show(this@AccountManageActivity, hException.responseMessage)
            }
        })

        viewModel.loadThirdInfo(mUserToken)

        // 注册总线事件监听，接收微信授权结果
        busSubscription = RxBus.getInstance().toObservable(WXBean::class.java)
            .compose(this.bindToLifecycle())
            .subscribe({
                viewModel.bindWechat(mUserToken, it.getCode())
            })


    }

    override fun onDestroy() {
        super.onDestroy()
        busSubscription?.let { RxBus.getInstance().unregister(it) }
    }

    private fun setupWechatClick() {
        layout_wei_chat.setOnClickListener {
            thirdInfo?.let {
                if (it.userName == null && it.userAvatar == null) {

                    val wxApi = MeiShiApplication.instance.getWxApi()
                    // When the WeChat app is not installed, a toast is shown and no request is
                    // sent.
                    if (!wxApi.isWXAppInstalled) {
                        ToastHelper.show(this@AccountManageActivity, "请安装微信"); return@setOnClickListener
                    }
                    // snsapi_userinfo asks for access to the user's profile; state is a fixed
                    // value that WeChat returns with its response.
                    val req = SendAuth.Req().apply {
                        scope = "snsapi_userinfo"
                        state = "mei_shi_android"
                    }

                    // The result does not come back to this handler; this screen sees the outcome
                    // only through the WXBean subscription in onCreate.
                    wxApi.sendReq(req)

                } else {
                    unbindDialog.show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The user JSON is parsed again on every resume, so a number stored while the user was
        // away shows up on return.
        val userInfo = Gson().fromJson(mUserInfo, UserInfo::class.java)
        // Keeps the first three characters and everything from index 7, masking indices 3 to 6;
        // 12345678901 shows as 123****8901.
        var phoneNumber =
            userInfo.phoneNumber.substring(0, 3) + "****" + userInfo.phoneNumber.substring(
                7,
                userInfo.phoneNumber.length
            )
        tv_phone_number.text = phoneNumber
    }


}
