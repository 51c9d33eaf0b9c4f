/*
 * Lets a signed-in user cancel their account after proving they own a phone number with an SMS
 * code. onCreate inflates the layout, then styles the confirm button and wires the listeners. The
 * code button sends a signed request and, on success, starts a 60-second countdown that keeps the
 * button disabled. The confirm button sends a second signed request with the code and the stored
 * token, then clears local login data and notifies the bus. Both requests fill the same mutable
 * body map.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding4.view.clicks
import com.cylara.app.R as AppR
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.R
import com.pridador.video.bean.LogoutUser

import base.common.api.account.AccountApi
import base.common.util.crypto.Signer
import lib.common.base.widget.toast.ToastHelper
import app.core.base.bus.RxBus
import common.core.net.ResultCallback as HttpObserver
import common.core.net.ServiceLocator as ServiceFactory

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Opened through start(). It carries no extras and reads what it needs from input fields and
 * stored preferences.
 */
class LogoutSureActivity : BaseActivity() {

    /**
     * Passed as the token argument of cancelAccount and overwritten with an empty string once
     * cancellation succeeds.
     */
    private var mUserToken: String by Preference("userToken", "", "userInfo")

    private var mUserInfo: String by Preference("userInfo", "", "userInfo")

    private val type: Type by lazy { Unit::class.java }

    /**
     * Created on first use, so no service is built until a button passes validation.
     */
    private val api by lazy { ServiceFactory.create(AccountApi::class.java) }

    /**
     * One body map reused by both requests. Each handler clears it first so the type and signature
     * of one request never reach the other.
     */
    private val major: HashMap<String, Any> by lazy {
        hashMapOf<String, Any>()
    }



    private fun bindListeners() {

        //  点击标题栏的返回按钮, 关闭当前界面
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_time_sms).setOnClickListener {
            major.clear()
            // Trimmed before checking, so surrounding spaces do not count toward the 11
            // characters.
            val phoneNo = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            // Only 11-character numbers starting with 1 pass. For example, 13800001234 is
            // accepted, while 2380000123 or the 10-digit 1380000123 get the second warning.
            if (phoneNo.isEmpty()) {
                ToastHelper.show(this@LogoutSureActivity, "请输入手机号")
            } else if (phoneNo.length != 11 || !phoneNo.startsWith("1")) {
                ToastHelper.show(this@LogoutSureActivity, "请输入正确的手机号")
            } else {
                //  uuid 为拼接串的 Base64 编码, signature 为拼接串的签名
                val uuidInput = "acmeapp_${phoneNo}_0_acmeapp"
                // For 13800001234 the encoded text is the fixed prefix, then _13800001234_0_, then
                // the suffix. NO_WRAP leaves out the line breaks the default flag inserts every 76
                // characters.
                val uuid = Base64.encodeToString(uuidInput.toByteArray(), Base64.NO_WRAP)

                // Signs the same fields joined by # instead of _, including the type 0 that is
                // also put into the body.
                val signature = Signer.sign("acmeapp#${phoneNo}#0#acmeapp")
                major["type"] = 0
                major["signature"] = signature
                api.sendSmsCode(
                    uuid,
                    PostJsonBodyBuilder().add("major", major).build()
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent())
                    .subscribe(object : HttpObserver<Any>() {
                        // The countdown only starts on success, so after a failure the code button
                        // stays usable for a retry.
                        override fun onError(e: HException) {
                            ToastHelper.show(applicationContext, "${e.responseMessage}")
                        }

                        override fun onSuccess(data: Any?) {
                            startCountdown()
                        }

                    })
            }
        }

        // throttleFirst passes the first tap and drops further taps for one second, so a double
        // tap cannot send two cancel requests.
        findViewById<RoundBackGround>(R.id.bt_login).clicks().throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                major.clear()
                val phoneNo = findViewById<EditText>(R.id.et_phone).text.toString().trim()
                val sms = findViewById<EditText>(R.id.et_sms_code).text.toString().trim()
                if (phoneNo.isEmpty()) {
                    ToastHelper.show(this@LogoutSureActivity, "请输入手机号")
                } else if (phoneNo.length != 11 || !phoneNo.startsWith("1")) {
                    ToastHelper.show(this@LogoutSureActivity, "请输入正确的手机号")
                } else if (sms.isEmpty()) {
                    ToastHelper.show(this@LogoutSureActivity, "请输入验证码")
                } else {
                    // Same scheme as the code request, but with the SMS code inserted and type 3
                    // used in the uuid, the signature and the body.
                    val uuidInput = "acmeapp_${phoneNo}_${sms}_3_acmeapp"
                    val uuid = Base64.encodeToString(uuidInput.toByteArray(), Base64.NO_WRAP)


                    val signature = Signer.sign("acmeapp#${phoneNo}#${sms}#3#acmeapp")
                    major["type"] = 3
                    major["signature"] = signature
                    // Unlike sendSmsCode, this call also takes the stored token as an argument.
                    api.cancelAccount(
                        uuid,
                        mUserToken,
                        PostJsonBodyBuilder().add("major", major).build()
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindUntilEvent())
                        .subscribe(object : HttpObserver<Any>() {
                            // Any failure shows a fixed message and leaves the stored token and
                            // user info untouched.
                            override fun onError(e: HException) {
                                ToastHelper.show(this@LogoutSureActivity, "注销失败")
                            }

                            override fun onSuccess(data: Any?) {
                                ToastHelper.show(this@LogoutSureActivity, "您的账号已注销")
                                // After cancelling, the saved token and user info are removed.
                                mUserToken = ""
                                // A new delegate for the same key and file is built only to call
                                // delete on the stored user info.
                                Preference("userInfo", "", "userInfo").apply {
                                    delete()
                                }
                                // Posting is skipped when nothing is subscribed to the bus.
                                if (RxBus.getInstance().hasObservers()) {
                                    RxBus.getInstance().post(LogoutUser(""))
                                }
                                // Runs last, after storage is cleared and the event is posted.
                                finish()
                            }
                        })
                }
            }
    }

    /**
     * @description    添加额外的初始化控件操作
     */
    private fun initViews() {

        //  设置标题栏的标题
        findViewById<TextView>(R.id.tv_title_name).text = "确定注销"
        //  根据实际的业务需求 修改按钮的属性
        findViewById<RoundBackGround>(R.id.bt_login).apply {
            // The layout's button gets new text and gradient colors here. The normal and pressed
            // gradients use the same two colors, so pressing does not change its look.
            setText("确定")
            setGradientNormalStartColor(
                ContextCompat.getColor(
                    this@LogoutSureActivity,
                    AppR.color.color_FF1B4F
                )
            )
            setGradientNormalEndColor(
                ContextCompat.getColor(
                    this@LogoutSureActivity,
                    AppR.color.color_FF7249
                )
            )
            setGradientPressStartColor(
                ContextCompat.getColor(
                    this@LogoutSureActivity,
                    AppR.color.color_FF1B4F
                )
            )
            setGradientPressEndColor(
                ContextCompat.getColor(
                    this@LogoutSureActivity,
                    AppR.color.color_FF7249
                )
            )
            setTextColor(
                ContextCompat.getColor(this@LogoutSureActivity, AppR.color.color_white)
            )
            isClickable = true
            isEnabled = true
            initTextView()
            initTextView()
        }
    }

    //  60 秒倒计时, 期间禁用获取验证码按钮
    private fun startCountdown() {
        // Emits 0 to 60 once per second, and 60 minus the value turns that into 60, 59, down to 0.
        // The label therefore counts down over 60 seconds before completing.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(61)
            .map { aLong -> 60 - aLong }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { findViewById<TextView>(R.id.tv_time_sms).isEnabled = false }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilEvent())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {}
                override fun onNext(aLong: Long) {
                    findViewById<TextView>(R.id.tv_time_sms).text = "重新发送(${aLong})"
                }

                override fun onError(e: Throwable) {}
                // Only normal completion re-enables the button and restores its label, because
                // onError does nothing.
                override fun onComplete() {
                    findViewById<TextView>(R.id.tv_time_sms).isEnabled = true
                    findViewById<TextView>(R.id.tv_time_sms).text = "获取验证码"
                }
            })

    }

    /**
     * @describe    加载布局, 根据业务编写对应的代码
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before initViews and bindListeners, because both look up views by id in this
        // layout.
        setContentView(AppR.layout.activity_bind_phone)
        initViews()
        bindListeners()
    }


    companion object {

        /**
         * Needs only a context, since the screen takes no arguments.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LogoutSureActivity::class.java))
        }

    }

}
