/*
 * Entry screen. If privacy consent is stored, it initialises the SDKs and opens MainActivity;
 * otherwise it shows PrivacyInterceptActivity. It stays alive until a SplashEvent arrives on the
 * RxBus, then finishes itself.
 */
package com.pridador.video.ui.other

import android.content.Intent
import android.os.Bundle
import app.core.base.bus.RxBus
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.ui.main.activity.MainActivity

class SplashActivity : BaseActivity() {

    /**
     * Defaults to false, so a fresh install goes to the privacy screen.
     */
    private val isAgreePrivacy by Preference("isAgreePrivacy", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MainActivity posts a SplashEvent once it is created; this screen stays below until then.
        RxBus.getInstance().toObservable(SplashEvent::class.java)
            .compose(bindToLifecycle())
            .subscribe {
                finish()
            }
        // The subscription is made before MainActivity is started, so an event posted during its
        // creation is not missed.
        if (isAgreePrivacy) {
            MeiShiApplication.instance.initSdks()
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            PrivacyInterceptActivity.start(this)
        }
    }

    class SplashEvent
}
