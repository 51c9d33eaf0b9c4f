/*
 * Lets a signed-in user replace their phone number: the user types a new number, requests an SMS
 * code for it, then submits the number together with the code. Two TextWatchers pass both fields
 * to updateSubmitState, which enables and recolors the confirm button only while both fields are
 * non-empty. The SMS button checks the number, sends a request carrying an encoded and a signed
 * form of it, and on success starts a countdown that keeps that button disabled. The confirm
 * button sends the number and code with the stored token. When the server returns a non-null
 * result, the cached user JSON is rewritten with the new number and the screen closes.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.R
import com.pridador.video.bean.UserInfo
import base.common.util.crypto.Signer
import lib.common.base.widget.toast.ToastHelper
import common.core.net.ResultCallback as HttpObserver
import common.core.net.ServiceLocator as ServiceFactory
import base.common.api.account.AccountApi
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import com.cylara.app.R as AppR

class BindNewPhoneActivity : BaseActivity() {

    /**
     * The request token is read through the Preference delegate under key "userToken", with "" as
     * the default. It is passed unchanged as the first argument of changePhoneNumber.
     */
    private val userToken : String by Preference("userToken", "", "userInfo")
    /**
     * The API client is created on first use, so it is built only when the first SMS request or
     * bind request is made.
     */
    private val api : AccountApi by lazy { ServiceFactory.create(AccountApi::class.java) }
    /**
     * This one map is reused as the "major" body by both the SMS request and the bind request.
     * Each handler clears it before filling it, so keys from one request, such as "signature" or
     * "smCode", never reach the other.
     */
    private val majorParams : HashMap<String, Any> by lazy {
        HashMap<String, Any>()
    }
    /**
     * This is a var because a successful bind writes the updated user JSON back to this
     * preference.
     */
    private var userInfo : String by Preference("userInfo", "", "userInfo")

    /**
     * The user is parsed once, on first access. Later changes to userInfo are not re-read here.
     * For that reason the success path edits this object and then serializes it back, instead of
     * parsing the preference again.
     */
    private val user by lazy {
        Gson().fromJson(userInfo, UserInfo::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppR.layout.activity_bind_new_phone)
        initViews()
        setupListeners()
    }

    private fun initViews() {
        findViewById<View>(R.id.layout_title).setBackgroundColor(ContextCompat.getColor(this, AppR.color.color_white))
        findViewById<TextView>(R.id.tv_title_name).text = "绑定新手机"
        // The button starts disabled, and updateSubmitState enables it only after both fields have
        // text.
        findViewById<RoundBackGround>(R.id.bt_sure).isClickable = false
        findViewById<RoundBackGround>(R.id.bt_sure).isEnabled = false

    }

    /**
     * Restyling happens only when the state actually changes. The isEnabled checks skip the work
     * when the button is already in the wanted state, so typing more characters does not repaint
     * it. For example, phone "138" with an empty code goes to the else branch, and if the button
     * is already disabled nothing happens.
     */
    private fun updateSubmitState(phone: String, sms: String) {
        if(phone.isNotEmpty() && sms.isNotEmpty()){
            if(!findViewById<RoundBackGround>(R.id.bt_sure).isEnabled) {
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientNormalStartColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_FF1B4F
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientNormalEndColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_FF7249
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientPressStartColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_FF1B4F
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientPressEndColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_FF7249
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure)
                    .setTextColor(ContextCompat.getColor(this, AppR.color.color_white))
                findViewById<RoundBackGround>(R.id.bt_sure).isClickable = true
                findViewById<RoundBackGround>(R.id.bt_sure).isEnabled = true
                // initTextView runs after the colors and enabled flag are set, so it applies the
                // new text color.
                findViewById<RoundBackGround>(R.id.bt_sure).initTextView()
            }
        } else {
            if(findViewById<RoundBackGround>(R.id.bt_sure).isEnabled) {
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientNormalStartColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_F2F2F2
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientNormalEndColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_F2F2F2
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientPressStartColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_F2F2F2
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure).setGradientPressEndColor(
                    ContextCompat.getColor(
                        this,
                        AppR.color.color_F2F2F2
                    )
                )
                findViewById<RoundBackGround>(R.id.bt_sure)
                    .setTextColor(ContextCompat.getColor(this, AppR.color.color_98989B))
                findViewById<RoundBackGround>(R.id.bt_sure).isClickable = false
                findViewById<RoundBackGround>(R.id.bt_sure).isEnabled = false
                findViewById<RoundBackGround>(R.id.bt_sure).initTextView()
            }
        }
    }




    private fun setupListeners() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener {
            finish()
        }
        // 手机号输入框
        findViewById<EditText>(R.id.et_phone_num).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            // Each watcher passes its own new text plus the other field's current text. This keeps
            // the button state correct whichever field changes last.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState(s?.toString() ?: "" ,findViewById<EditText>(R.id.et_sms_code).text.toString())

            }
            override fun afterTextChanged(s: Editable?) {

            }
        })
        // 短信验证码输入框
        findViewById<EditText>(R.id.et_sms_code).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateSubmitState(findViewById<EditText>(R.id.et_phone_num).text.toString(),s?.toString() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {

            }
        })
        // 获取短信验证码
        findViewById<TextView>(R.id.tv_time_sms).setOnClickListener {
            val phone = findViewById<EditText>(R.id.et_phone_num).text.toString()
            // Only the trimmed value is checked and sent, so surrounding spaces are ignored.
            val trimmedPhone = phone.trim()
            if (trimmedPhone.isEmpty()) {
                ToastHelper.show(this@BindNewPhoneActivity, "请输入手机号")
                return@setOnClickListener
            }

            // A number is accepted when it has exactly 11 characters and starts with "1". For
            // example, "13800000000" passes, while "23800000000" and "1380000000" (10 characters)
            // show the same toast.
            if (trimmedPhone.length != 11 || !trimmedPhone.startsWith("1")) {
                ToastHelper.show(this@BindNewPhoneActivity, "请输入正确的手机号")
                return@setOnClickListener
            }

            // Focus moves to the code field before the request is sent, so the user can type the
            // code while waiting.
            findViewById<EditText>(R.id.et_sms_code).requestFocus() //手动聚焦到验证码输入框

            majorParams.clear()
            // The phone number and the type value 0 are joined with underscores inside fixed text
            // and Base64-encoded with NO_WRAP, so the result has no line breaks. It goes in as the
            // first argument of sendSmsCode, separate from the JSON body.
            val code =
                Base64.encodeToString(
                    "SALT_PLACEHOLDER_${trimmedPhone}_0_SALT_PLACEHOLDER".toByteArray(),
                    Base64.NO_WRAP
                )
            // The signature covers a "#"-joined form of the same phone number and type. It is sent
            // in the body next to "type" = 0, which matches the 0 inside the signed text.
            val signature =
                Signer.sign("SALT_PLACEHOLDER#${trimmedPhone}#0#SALT_PLACEHOLDER")
            majorParams["type"] = 0
            majorParams["signature"] = signature
            api.sendSmsCode(
                code,
                PostJsonBodyBuilder().add(
                    "major",
                    majorParams
                ).build()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onError(cause: HException) {
                        ToastHelper.show(applicationContext, "${cause.responseMessage}")
                    }
                    // The countdown starts only after the server accepts the request. After an
                    // error the button stays clickable, so the user can try again.
                    override fun onSuccess(s: Any?) {
                        startCountdown()
                    }
                })
        }

        // 绑定
        findViewById<RoundBackGround>(R.id.bt_sure).setOnClickListener {
            // The button is disabled before validation so that a double tap cannot send two bind
            // requests. Both the error and success callbacks turn it back on.
            findViewById<RoundBackGround>(R.id.bt_sure).isClickable = false
            findViewById<RoundBackGround>(R.id.bt_sure).isEnabled = false
            val phone = findViewById<EditText>(R.id.et_phone_num).text.toString()
            val trimmedPhone = phone.trim()

            // Submitting the current number is rejected before the emptiness and format checks
            // run.
            if(trimmedPhone == user.phoneNumber){
                ToastHelper.show(applicationContext, "该号码为原手机号,换个试试")
                return@setOnClickListener
            } else  if (trimmedPhone.isEmpty()) {
                ToastHelper.show(this@BindNewPhoneActivity, "请输入手机号")
                return@setOnClickListener
            }

            if (trimmedPhone.length != 11 || !trimmedPhone.startsWith("1")) {
                ToastHelper.show(this@BindNewPhoneActivity, "请输入正确的手机号")
                return@setOnClickListener
            }
            // The code is trimmed but not checked here. The button can only be enabled while this
            // field is non-empty, but a value made only of spaces still goes to the server as "".
            val sms = findViewById<EditText>(R.id.et_sms_code).text.toString().trim()
            majorParams.clear()
            // "type" = 0 matches the type used when the SMS code was requested.
            majorParams["phoneNumber"] = trimmedPhone
            majorParams["smCode"] = sms //用户输入的短信验证码
            majorParams["type"] = 0

            api.changePhoneNumber(
                userToken,
                PostJsonBodyBuilder().add(
                    "major",
                    majorParams
                ).build()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : HttpObserver<Any?>() {
                    override fun onError(cause: HException) {
                        findViewById<RoundBackGround>(R.id.bt_sure).isClickable = true
                        findViewById<RoundBackGround>(R.id.bt_sure).isEnabled = true
                        ToastHelper.show(applicationContext, "${cause.responseMessage}")
                    }
                    override fun onSuccess(s: Any?) {
                        findViewById<RoundBackGround>(R.id.bt_sure).isClickable = true
                        findViewById<RoundBackGround>(R.id.bt_sure).isEnabled = true
                        // A success callback with a null result re-enables the button but leaves
                        // the stored user unchanged and the screen open.
                        if(s != null) {
                            user.phoneNumber = trimmedPhone
                            // The updated user is written back through the userInfo preference, so
                            // the new number is stored in that preference.
                            userInfo = Gson().toJson(user)
                            ToastHelper.show(applicationContext,"绑定完成")
                            finish()
                        }

                    }
                })
        }
    }

    /**
     * Runs only after the server accepts the SMS request, so a failed send leaves the button free
     * to try again. interval(0, 1s).take(61) emits t = 0..60, and map turns that into 60..0. The
     * label therefore reads "重新发送(60)" first and "重新发送(0)" about 60 seconds later, then onComplete
     * (or onError) restores it.
     */
    private fun startCountdown() {
        // interval emits on its own scheduler, so observeOn(main) comes before map, because map
        // changes views.
        Observable.interval( 0, 1, TimeUnit.SECONDS)
            .take(61)
            .observeOn(AndroidSchedulers.mainThread())
            .map(object : Function<Long,Long>{
                override fun apply(t: Long?): Long {
                    // The countdown background and text color are set again on every tick, not
                    // only once at the start.
                    findViewById<TextView>(R.id.tv_time_sms).background = ContextCompat.getDrawable(this@BindNewPhoneActivity,AppR.drawable.shape_timer_count)
                    findViewById<TextView>(R.id.tv_time_sms).setTextColor(ContextCompat.getColor(this@BindNewPhoneActivity,AppR.color.color_FF2F4C))
                    // For example, t = 0 gives 60 and t = 60 gives 0. A null t counts as 0.
                    return 60L - (t ?: 0L)
                }
            })
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(object : Consumer<Disposable>{
                override fun accept(t: Disposable?) {
                    findViewById<TextView>(R.id.tv_time_sms).isEnabled = false
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : Observer<Long>{
                override fun onSubscribe(d: Disposable?) {

                }

                override fun onNext(aLong: Long?) {
                    findViewById<TextView>(R.id.tv_time_sms).text = "重新发送($aLong)"
                }

                override fun onError(e: Throwable?) {
                    // An error restores the SMS button exactly as normal completion does, so the
                    // button is never left disabled.
                    onComplete()
                }

                override fun onComplete() {
                    findViewById<TextView>(R.id.tv_time_sms).background = ContextCompat.getDrawable(this@BindNewPhoneActivity,AppR.drawable.shape_timer_sms)
                    findViewById<TextView>(R.id.tv_time_sms).setTextColor(ContextCompat.getColor(this@BindNewPhoneActivity,AppR.color.color_white))
                    findViewById<TextView>(R.id.tv_time_sms).isEnabled = true
                    findViewById<TextView>(R.id.tv_time_sms).text = "获取验证码"
                }
            })
    }

    companion object {
        /**
         * The intent carries no extras. The screen reads the token and user from preferences
         * instead.
         */
        fun start(context: Context) {
            val intent = Intent(context, BindNewPhoneActivity::class.java)
            context.startActivity(intent)
        }
    }
}
