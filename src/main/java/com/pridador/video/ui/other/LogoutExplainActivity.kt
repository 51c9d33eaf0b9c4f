/*
 * Shows the logout explanation page and holds back the confirm button until a countdown ends.
 * onCreate lays out the page, starts the countdown, binds clicks and listens on RxBus for a
 * LogoutUser event, which closes this screen. When the countdown completes, the button becomes
 * enabled. A tap then opens LogoutAccountDialog, whose confirm starts LogoutSureActivity. The
 * RxBus subscription is kept in logoutDisposable so onDestroy can unregister it.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pridador.baselib.view.RoundBackGround
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.R
import com.pridador.video.bean.LogoutUser
import com.jakewharton.rxbinding4.view.clicks
import app.core.base.bus.RxBus
import support.app.video.ui.dialog.LogoutAccountDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class LogoutExplainActivity : BaseActivity() {
    /**
     * Holds the RxBus subscription made in onCreate; null until then.
     */
    private var logoutDisposable: Disposable? = null
    /**
     * Built on the first tap of the confirm button, so the dialog and its listener are created
     * once and reused for later taps.
     */
    private val logoutAccountDialog : LogoutAccountDialog by lazy {
        val dialog = LogoutAccountDialog(this)
        dialog.setOnConfirmListener(object : LogoutAccountDialog.OnConfirmListener{
            override fun onConfirm() {
                LogoutSureActivity.start(this@LogoutExplainActivity)
            }
        })
        return@lazy dialog;
    }

    companion object LogoutExplainLauncher {
        fun launch(context: Context) {
            context.startActivity(Intent(context, LogoutExplainActivity::class.java))
        }
    }

    /**
     * Starts the button grey, without gradient, unclickable and disabled; onComplete of the
     * countdown reverses all four.
     */
    private fun setupLogoutPage() {
        findViewById<View>(R.id.layout_title).setBackgroundColor(ContextCompat.getColor(this, R.color.color_white))
        findViewById<TextView>(R.id.tv_title_name).setText("注销账号")
        findViewById<RoundBackGround>(R.id.btn_sure).setPureNormalColor(ContextCompat.getColor(this, R.color.color_9e9da1))
        findViewById<RoundBackGround>(R.id.btn_sure).setHasGradient(false)
        findViewById<RoundBackGround>(R.id.btn_sure).isClickable = false
        findViewById<RoundBackGround>(R.id.btn_sure).isEnabled = false
        // Keep the confirm button disabled during a short countdown before logout is allowed
        Observable
            .interval(0, 1, TimeUnit.SECONDS)
            .take(6)
            .map { return@map 5 - it }
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { return@doOnSubscribe }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : Observer<Long>{
                override fun onSubscribe(d: Disposable) {
                }
                override fun onError(e: Throwable) {
                }
                // Runs only after all six ticks are done. It sets the gradient colours for the
                // normal and pressed states, turns the gradient back on, re-enables the button and
                // resets its text through initTextView.
                override fun onComplete() {
                    findViewById<RoundBackGround>(R.id.btn_sure).setGradientNormalStartColor(ContextCompat.getColor(this@LogoutExplainActivity, R.color.color_FF4D4C))
                    findViewById<RoundBackGround>(R.id.btn_sure).setGradientNormalEndColor(ContextCompat.getColor(this@LogoutExplainActivity, R.color.color_FE6E47))
                    findViewById<RoundBackGround>(R.id.btn_sure).setGradientPressStartColor(ContextCompat.getColor(this@LogoutExplainActivity, R.color.color_FF4D4C))
                    findViewById<RoundBackGround>(R.id.btn_sure).setGradientPressEndColor(ContextCompat.getColor(this@LogoutExplainActivity, R.color.color_FE6E47))
                    findViewById<RoundBackGround>(R.id.btn_sure).setHasGradient(true)
                    findViewById<RoundBackGround>(R.id.btn_sure).isClickable = true
                    findViewById<RoundBackGround>(R.id.btn_sure).isEnabled = true
                    findViewById<RoundBackGround>(R.id.btn_sure).setText("注销")
                    findViewById<RoundBackGround>(R.id.btn_sure).initTextView()
                }
                // interval emits 0 to 5 at one-second steps, take(6) stops after six values, and
                // map turns them into 5, 4, 3, 2, 1, 0. The label therefore reads 注销(5) down to
                // 注销(0) over about five seconds before onComplete.
                override fun onNext(t: Long) {
                    findViewById<RoundBackGround>(R.id.btn_sure).textView.setText("注销(${t})")
                }
            })
    }

    private fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })
        // throttleFirst passes only the first tap in each one-second window, so a double tap shows
        // the dialog once.
        findViewById<RoundBackGround>(R.id.btn_sure)
            .clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(object : Consumer<Unit> {
                override fun accept(t: Unit) {
                    logoutAccountDialog.showDialog()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout_explain)
        setupLogoutPage()
        bindClickListeners()
        // Any LogoutUser event posted on RxBus finishes this screen; the disposable is kept for
        // onDestroy.
        logoutDisposable = RxBus.getInstance()
            .toObservable(LogoutUser::class.java)
            .subscribe(object : Consumer<LogoutUser>{
                override fun accept(t: LogoutUser) {
                    finish()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null only if onCreate never reached the subscription; otherwise the bus subscription is
        // released together with the activity.
        logoutDisposable?.let {
            RxBus.getInstance().unregister(it)
        }
    }

}
