/*
 * Screen that binds a phone number to an account identified by the openid and type passed into
 * start. The user types a phone number and an SMS code, and two text watchers keep the bind button
 * enabled only while both fields have text. Tapping the send-code text checks the number and sends
 * a signed SMS request. On success it runs a 60-second countdown that blocks resending. Tapping
 * the bind button posts the phone, code, openid and type. A returned UserInfo is written to the
 * Preference-backed fields and posted on RxBus, and the screen closes. Both requests share
 * majorParams, which each click clears before filling.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.UserInfo
import base.common.util.crypto.Signer
import lib.common.base.widget.toast.ToastHelper
import app.core.base.bus.RxBus
import common.core.net.ResultCallback as HttpObserver
import common.core.net.ServiceLocator as ServiceFactory
import base.common.api.account.AccountApi
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_bind_phone.*

/**
 * 账号绑定手机
 */
class BindPhoneActivity:BaseActivity() {
    // openId and loginType are filled from the launch intent in initView and sent unchanged with
    // the bind request.
    private var openId = ""
    private var loginType = 0

    private val api by lazy {
        ServiceFactory.create(AccountApi::class.java)
    }

    // Request body map reused by both the SMS request and the bind request. Each click handler
    // clears it first, so keys like signature from a code request are not carried into a later
    // bind request.
    private val majorParams: HashMap<String, Any> by lazy {
        hashMapOf<String, Any>()
    }

    companion object {
        /**
         * Extras use the keys openid and type, which initView reads back; the defaults are an
         * empty openId and type 0.
         */
        fun start(context: Context, openId: String = "", type: Int = 0) {
            val starter = Intent(context, BindPhoneActivity::class.java)
            starter.putExtra("openid", openId)
            starter.putExtra("type", type)
            context.startActivity(starter)
        }
    }

    // Each field is read and written through the Preference delegate with its own key and default,
    // and all of them share the third argument userInfo. login assigns them after a successful
    // bind.
    private var mUserToken: String by Preference("userToken", "", "userInfo")
    private var mUserInfo: String by Preference("userInfo", "", "userInfo")
    private var mUserPhone: String by Preference("userPhoneNumber", "", "userInfo")
    private var mUserAuid: Long by Preference("userAuid", -1L, "userInfo")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        initView()

        bindListeners()
    }

    private fun initView(){
        // getStringExtra gives null when the extra is missing, so orEmpty falls back to an empty
        // string.
        openId = intent.getStringExtra("openid").orEmpty()
        loginType = intent.getIntExtra("type", 0)
        tv_title_name.text = "绑定手机"
        // The button starts disabled; updateLoginButtonState enables it once both fields have
        // text.
        bt_login.isClickable = false
        bt_login.isEnabled = false
    }

    private fun bindListeners() {
        et_phone.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each watcher only receives its own field's text, so it reads the other field
            // directly to judge both together.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val phone = s?.toString() ?: ""
                val smsCode = et_sms_code.text.toString()
                updateLoginButtonState(phone, smsCode)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        et_sms_code.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val phone = et_phone.text.toString()
                val smCode = s?.toString() ?: ""
                updateLoginButtonState(phone, smCode)
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        iv_title_back.setOnClickListener { finish() }

        tv_time_sms.setOnClickListener {
            majorParams.clear()
            val phone = et_phone.text.toString().trim()
            if (phone.isEmpty()) {
                //手机号不能为空
                ToastHelper.show(this, "请输入手机号")
                return@setOnClickListener
            }
            //校验手机号码的合法性
            if (phone.length != 11 || !phone.startsWith("1")) {
                ToastHelper.show(this, "请输入正确的手机号")
                return@setOnClickListener
            }
            // The authorization value is the Base64 of a string built around the phone number.
            // NO_WRAP keeps a line break out of the encoded value. The signature is computed
            // separately over a similar string joined by #.
            val authorization = Base64.encodeToString(
                "acmevideo_${phone}_0_acmevideo".toByteArray(Charsets.UTF_8),
                Base64.NO_WRAP
            )
            val signature = Signer.sign("acmevideo#${phone}#0#acmevideo")
            // Type 0 is used for the code request; login clears the map and then sets type to
            // loginType.
            majorParams["type"] = 0
            majorParams["signature"] = signature
            api.sendSmsCode(authorization, PostJsonBodyBuilder().add("major", majorParams).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent())
                .subscribe(object : HttpObserver<Any>() {
                    override fun onError(e: HException) {
                        ToastHelper.show(applicationContext, e.responseMessage.toString())
                    }

                    override fun onSuccess(data: Any?) {
                        // The countdown starts only after the server accepts the request, so a
                        // failed send leaves the resend text tappable.
                        startCountdown()
                    }
                })
        }

        bt_login.setOnClickListener{
            majorParams.clear()
            val phone = et_phone.text.toString().trim()
            val smsCode = et_sms_code.text.toString().trim()
            login(phone, smsCode)
        }
    }

    private fun updateLoginButtonState(phone: String, smsCode: String) {
        // Only emptiness is checked here. Phone format is checked only when requesting a code.
        val buttonEnabled = phone.isNotEmpty() && smsCode.isNotEmpty()
        if (buttonEnabled) {
            // Styling is reapplied only when the state changes. For example, typing another digit
            // while the button is already enabled does nothing.
            if (!bt_login.isEnabled) {
                bt_login.setGradientNormalStartColor(ContextCompat.getColor(this, R.color.color_FF1B4F))
                bt_login.setGradientNormalEndColor(ContextCompat.getColor(this, R.color.color_FF7249))
                bt_login.setGradientPressStartColor(ContextCompat.getColor(this, R.color.color_FF1B4F))
                bt_login.setGradientPressEndColor(ContextCompat.getColor(this, R.color.color_FF7249))
                bt_login.setTextColor(ContextCompat.getColor(this, R.color.color_white))
                bt_login.isClickable = true
                bt_login.isEnabled = true
                bt_login.initTextView()
            }
        } else {
            if (bt_login.isEnabled) {
                bt_login.setGradientNormalStartColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_login.setGradientNormalEndColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_login.setGradientPressStartColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_login.setGradientPressEndColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_login.setTextColor(ContextCompat.getColor(this, R.color.color_98989B))
                bt_login.isClickable = false
                bt_login.isEnabled = false
                bt_login.initTextView()
            }
        }
    }

    private fun startCountdown() {
        // interval emits 0, 1, 2 and so on each second, starting at once. take(61) keeps ticks 0
        // to 60, and map turns them into 60 down to 0. The text therefore reads 重新发送(60) first and
        // 重新发送(0) last, and then onComplete restores it.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(61)
            .map {
                60 - it
            }.subscribeOn(Schedulers.io())
            .doOnSubscribe {
                // The resend text stays disabled for the whole countdown. The subscribeOn placed
                // after this step makes this side effect run on the main thread.
                tv_time_sms.isEnabled = false
            }.subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilEvent())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {}

                override fun onNext(t: Long) {
                    tv_time_sms.text = "重新发送($t)"
                }

                override fun onError(e: Throwable) {}

                override fun onComplete() {
                    tv_time_sms.isEnabled = true
                    tv_time_sms.text = "获取验证码"
                }
            })
    }

    private fun login(phone: String, smsCode: String) {
        // The button is disabled while the request runs, so it cannot be tapped twice, and it is
        // re-enabled in both callbacks.
        bt_login.isClickable = false
        bt_login.isEnabled = false
        majorParams["phoneNumber"] = phone
        majorParams["smCode"] = smsCode
        majorParams["openId"] = openId
        majorParams["type"] = loginType
        api.bindPhone(PostJsonBodyBuilder().add("major", majorParams).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilEvent())
            .subscribe(object : HttpObserver<UserInfo>() {
                override fun onError(e: HException) {
                    bt_login.isClickable = true
                    bt_login.isEnabled = true
                    ToastHelper.show(this@BindPhoneActivity, e.responseMessage.toString())
                }

                override fun onSuccess(data: UserInfo?) {
                    bt_login.isClickable = true
                    bt_login.isEnabled = true
                    // If the body is null, the button is re-enabled but nothing is stored and the
                    // screen stays open.
                    data?.let {
                        mUserToken = it.token
                        mUserPhone = it.phoneNumber
                        // A missing auid is stored as -1, the same value as the delegate's
                        // default.
                        mUserAuid = it.auid ?: -1L
                        mUserInfo = Gson().toJson(data)
                        // The UserInfo is posted only when RxBus reports that it has observers;
                        // the screen finishes either way.
                        if (RxBus.getInstance().hasObservers()) {
                            RxBus.getInstance().post(data)
                        }
                        finish()
                    }
                }
            })
    }
}
