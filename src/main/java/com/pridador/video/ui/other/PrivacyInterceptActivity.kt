/*
 * Shows a consent screen with the privacy notice, two tappable agreement titles and agree and
 * disagree buttons. Agreeing shows a loading dialog, saves consent in a preference, initialises
 * app SDKs on a new thread, and three seconds later runs startup tasks, initialises the speech SDK
 * and opens MainActivity in a fresh task. A SplashEvent on RxBus dismisses the dialog and closes
 * this screen, and the back key is ignored.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat

import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.config.Constant
import com.pridador.video.ui.main.activity.MainActivity
import com.xlx.speech.voicereadsdk.bean.VoiceConfig
import com.xlx.speech.voicereadsdk.entrance.SpeechVoiceSdk

import lib.common.app.task.StartupTask
import lib.common.app.task.manager.StartupManager
import modules.core.video.ui.dialog.LoadingDialog
import lib.common.base.widget.toast.ToastHelper as Toaster
import app.core.base.bus.RxBus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.android.synthetic.main.activity_privacy_intercept.*

class PrivacyInterceptActivity : BaseActivity() {

    companion object Launcher { 
        fun start(  context: Context) {
            context.startActivity(Intent(context, PrivacyInterceptActivity::class.java))
        }
    }

    // Makes sure MainActivity is launched at most once, even if agree is tapped several times and
    // several timers fire.
    private val isStartMain = AtomicBoolean(false)

    private val loadingPop by lazy { LoadingDialog(this, false) }

    // Backed by a persisted preference, so consent survives restarts; false until the user agrees.
    private var isAgreePrivacy by Preference("isAgreePrivacy", false)

    // Sets the flag before calling MeiShiApplication.initSdks, so a repeated call after consent is
    // saved skips SDK setup.
    private  fun initSdks() {
        if (!isAgreePrivacy) {
            isAgreePrivacy = true
            MeiShiApplication.instance.initSdks()

        }

    }


    private fun scheduleMainEntry() {

        // SDK setup runs on its own thread, in parallel with the three-second timer below; nothing
        // waits for it to finish.
        Thread { initSdks() }.start()
        // Observable.timer emits on an RxJava scheduler thread, so the whole block runs off the
        // main thread. Each tap on agree schedules another timer.
        Observable.timer(3, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe {
                // When the startup tasks finish, StartupManager is told, with this activity passed
                // in.
                StartupTask.start(this, object : StartupTask.OnFinishListener {
                    override fun onFinish() {
                        StartupManager.getInstance().onStartupFinished(this@PrivacyInterceptActivity)
                    }

                })

                val voiceConfig = VoiceConfig.Builder()
                    .appId(Constant.XLXSDKID.APPID.id) //媒体id
                    .appSecret(Constant.XLXSDKID.SECRETID.id) //秘钥
                    .showToast(false) //是否显示toast提示框
                    .debug(false) //是否打印日志
                    .showLoadingView(true)
                    .build()
                SpeechVoiceSdk.init(this, voiceConfig)
                // Only the first timer to get here launches MainActivity; later ones still run the
                // SDK steps above.
                if (isStartMain.compareAndSet(false, true)) {
                    val intent = Intent(this, MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK starts MainActivity in a new task and
                    // removes this activity's task.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)

                }
            }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_intercept)
        val ssb: SpannableString = SpannableString("感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。")
        val colorSpan =
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_576B95))
        // The range runs from the first 《 up to, but not including, 与. Since 与 comes right after
        // the first 》, the whole first title, both brackets included, is coloured.
        ssb.setSpan(
            colorSpan,
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".indexOf(
                "《"
            ),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".indexOf(
                "与"
            ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The range starts at the last 《 and ends at the last 》 plus one, because setSpan's end is
        // exclusive, so the second title keeps its closing bracket.
        ssb.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_576B95)),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".lastIndexOf(
                "《"
            ),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".lastIndexOf(
                "》"
            ) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Same range as the first colour span, so tapping the first title opens the user
        // agreement.
        ssb.setSpan(
            UserAgreementSpan(this),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".indexOf(
                "《"
            ),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".indexOf(
                "与"
            ),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.setSpan(
            PrivacyPolicySpan(this),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".lastIndexOf(
                "《"
            ),
            "感谢您信任并使用美视！\n我们非常注重您的隐私保护和个人信息保护。在您使用美视提供的服务前，请务必认真的阅读《美视用户服务协议》与《美视隐私权政策》全部条款，您点击同意即表示您已阅读并同意以上协议的全部内容。如您同意以上协议内容，请点击同意 ，开始使用我们的产品和服务。".lastIndexOf(
                "》"
            ) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tv_content.text = ssb
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        tv_content.movementMethod = LinkMovementMethod.getInstance()
        tv_agree_privacy.setOnClickListener {
            loadingPop.show()
            scheduleMainEntry()
        }
        // Declining only shows a toast; the screen stays open and nothing is saved.
        tv_disagree_privacy.setOnClickListener {
            Toaster.show(
                this,
                "仅在征得您的同意后，\n美视才能为您提供服务。"
            )
        }
        // bindToLifecycle ties this subscription to the activity lifecycle. The event closes the
        // screen and its dialog.
        RxBus.getInstance().toObservable(SplashActivity.SplashEvent::class.java).compose(bindToLifecycle()).subscribe {
            loadingPop.dismiss()
            finish()
        }

    }
    // Left empty so the back key cannot leave the screen without agreeing.
    override fun  onBackPressed() {
        //屏蔽返回键
    }
 
    abstract class PolicyLinkSpan: ClickableSpan() {
        /**
         * Draws linked text in the paint's link colour and without an underline.
         */
        override  fun  updateDrawState(ds: TextPaint) {
            ds.color = ds.linkColor
            ds.isUnderlineText = false
        }
    }

}
