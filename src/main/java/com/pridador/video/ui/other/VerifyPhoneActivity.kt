/*
 * Lets a signed-in user confirm their stored phone number by SMS code before moving on to
 * BindNewPhoneActivity. The user's phone number comes from a JSON string held in Preference, and
 * is shown masked. Tapping tv_time_sms signs the number and requests a code, then runs a 60-second
 * countdown that blocks resending. Typing in et_sms_code enables the submit button. Submitting
 * sends the phone number and code with the stored token to verifyCode. Both requests fill the same
 * major map, so each clears it first.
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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_verify_phone.*
import common.core.net.ResultCallback as HttpObserver
import common.core.net.ServiceLocator as ServiceFactory
import base.common.api.account.AccountApi
import base.common.util.crypto.Signer
import lib.common.base.widget.toast.ToastHelper
import java.util.concurrent.TimeUnit

class VerifyPhoneActivity : BaseActivity() {

    /**
     * Both values are read through the Preference delegate with an empty-string default; mUserInfo
     * holds the JSON that user parses.
     */
    private var mUserInfo by Preference("userInfo", "", "userInfo")
    private var mUserToken by Preference("userToken", "", "userInfo")

    /**
     * Parsed once on first access, so later changes to mUserInfo during this activity's life are
     * not seen here.
     */
    private val user by lazy {
        Gson().fromJson(mUserInfo, UserInfo::class.java)
    }
    private val api by lazy { ServiceFactory.create(AccountApi::class.java) }

    /**
     * Shared request body for sendSmsCode and verifyCode; each handler clears it before filling
     * it, so fields never leak from one call to the other.
     */
    private val major by lazy {
        HashMap<String, Any>()
    }

    private fun initViews() {
        layout_title.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white))
        tv_title_name.text = "验证手机号"
        // Masks the middle digits: an 11-digit "13812345678" becomes "138****5678". The number
        // must have at least 7 characters, or substring throws.
        val start = user.phoneNumber.substring(0, 3)
        val end = user.phoneNumber.substring(7, user.phoneNumber.length)
        val showPhone = "${start}****${end}"
        et_phone_num.setText(showPhone)
        //设置提交按钮状态
        bt_sure.isClickable = false
        // Submit starts disabled because the SMS field starts empty; updateSubmitState turns it on
        // once text appears.
        bt_sure.isEnabled = false
    }

    /**
     * Restyles the button only when its enabled state actually changes. The isEnabled checks stop
     * each keystroke from reapplying the same colors. initTextView is called after the colors are
     * set in both branches.
     */
    private fun updateSubmitState(sms: String) {
        if (sms.isNotEmpty()) {
            if (!bt_sure.isEnabled) {
                bt_sure.setGradientNormalStartColor(ContextCompat.getColor(this, R.color.color_FF1B4F))
                bt_sure.setGradientNormalEndColor(ContextCompat.getColor(this, R.color.color_FF7249))
                bt_sure.setGradientPressStartColor(ContextCompat.getColor(this, R.color.color_FF1B4F))
                bt_sure.setGradientPressEndColor(ContextCompat.getColor(this, R.color.color_FF7249))
                bt_sure.setTextColor(ContextCompat.getColor(this, R.color.color_white))
                bt_sure.isClickable = true
                bt_sure.isEnabled = true
                bt_sure.initTextView()
            }
        } else {
            if (bt_sure.isEnabled) {
                bt_sure.setGradientNormalStartColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_sure.setGradientNormalEndColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_sure.setGradientPressStartColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_sure.setGradientPressEndColor(ContextCompat.getColor(this, R.color.color_F2F2F2))
                bt_sure.setTextColor(ContextCompat.getColor(this, R.color.color_98989B))
                bt_sure.isClickable = false
                bt_sure.isEnabled = false
                bt_sure.initTextView()
            }
        }
    }

    private fun setupListeners() {
        iv_title_back.setOnClickListener {
            finish()
        }
        et_sms_code.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Passes the full current text, so clearing the field disables the button again.
                updateSubmitState(s?.toString() ?: "")
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        tv_time_sms.setOnClickListener {
            et_sms_code.requestFocus()
            //发送验证码
            major.clear()
            val phone = user.phoneNumber
            // The phone number travels in two forms. This underscore form is Base64-encoded and
            // passed as sendSmsCode's first argument. The '#' form below is what gets signed. The 0
            // in both matches type 0 sent in the body.
            val input = "acmevideo_${phone}_0_acmevideo"
            // NO_WRAP keeps the Base64 output on one line with no trailing newline, as it is
            // passed as a single argument.
            val uuid = Base64.encodeToString(input.toByteArray(), Base64.NO_WRAP)
            val signInput = "acmevideo#${phone}#0#acmevideo"
            //生成签名
            val signature = Signer.sign(signInput)
            // The type is set here and again in the verify body, matching the 0 embedded in both
            // phone strings.
            major["type"] = 0
            major["signature"] = signature
            api.sendSmsCode(
                uuid,
                PostJsonBodyBuilder().add("major", major).build()
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onError(e: HException) {
                        ToastHelper.show(applicationContext, "${e.responseMessage}")
                    }

                    override fun onSuccess(bean: Any?) {
                        // The countdown starts only after the server accepts the request; on error
                        // the link stays enabled, so the user can retry at once.
                        startCountdown()
                    }
                })
        }
        bt_sure.setOnClickListener {
            // Disabled until a response arrives, so repeated taps cannot send overlapping verify
            // requests; both callbacks re-enable it.
            bt_sure.isClickable = false
            bt_sure.isEnabled = false
            //校验验证码
            val smCode = et_sms_code.text.toString().trim()
            // Removes the type and signature left over from sendSmsCode before the verify fields are
            // added.
            major.clear()
            major["phoneNumber"] = user.phoneNumber
            major["smCode"] = smCode
            major["type"] = 0
            api.verifyCode(
                mUserToken,
                PostJsonBodyBuilder().add("major", major).build()
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onError(e: HException) {
                        bt_sure.isClickable = true
                        bt_sure.isEnabled = true
                        ToastHelper.show(applicationContext, "${e.responseMessage}")
                    }

                    override fun onSuccess(response: Any?) {
                        bt_sure.isClickable = true
                        bt_sure.isEnabled = true
                        // The screen moves to BindNewPhoneActivity only on a non-null body; a null
                        // success leaves the user here with the button enabled again.
                        if (response != null) {
                            BindNewPhoneActivity.start(this@VerifyPhoneActivity)
                            finish()
                        }
                    }
                })
        }
    }

    private fun startCountdown() {
        // Emits 0 through 60 at one-second steps, with the first one immediate; the map turns
        // these into 60 down to 0. That gives 61 ticks over about 60 seconds.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(61)
            .observeOn(AndroidSchedulers.mainThread())
            .map { aLong ->
                tv_time_sms.background = ContextCompat.getDrawable(this@VerifyPhoneActivity, R.drawable.shape_timer_count)
                // Background and color are reapplied on every tick, though only the first tick
                // changes anything; onComplete restores them.
                tv_time_sms.setTextColor(ContextCompat.getColor(this@VerifyPhoneActivity, R.color.color_FF2F4C))
                // For example, tick aLong = 15 shows a remaining count of 45.
                60 - aLong
            }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { tv_time_sms.isEnabled = false }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : Observer<Long> {
                // Cancellation is left to bindToLifecycle, so the Disposable is not kept.
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(aLong: Long) {
                    tv_time_sms.text = "重新发送($aLong)"
                }

                // An error resets the link exactly as a normal finish does, so it is never left
                // disabled.
                override fun onError(e: Throwable) { onComplete() }
                override fun onComplete() {
                    tv_time_sms.background = ContextCompat.getDrawable(this@VerifyPhoneActivity, R.drawable.shape_timer_sms)
                    tv_time_sms.setTextColor(ContextCompat.getColor(this@VerifyPhoneActivity, R.color.color_white))
                    // Resending is allowed again only after the countdown completes or fails.
                    // doOnSubscribe disabled it when the countdown started.
                    tv_time_sms.isEnabled = true
                    tv_time_sms.text = "获取验证码"
                }
            })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews and setupListeners touch the synthetic view
        // references.
        setContentView(R.layout.activity_verify_phone)
        initViews()
        setupListeners()
    }

    companion object {
        /**
         * No extras are passed; the activity reads the user and token itself from Preference.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, VerifyPhoneActivity::class.java))
        }
    }
}
