/*
 * Application that keeps itself as the process-wide instance, creates the WeChat API on first use
 * and starts the third-party SDKs once after privacy consent. Preference, WXEntryActivity and the
 * Umeng setup all reach it through instance.
 */
package com.pridador.video.application

import android.app.Application
import com.baidu.mobads.sdk.api.BDAdConfig
import com.baidu.mobads.sdk.api.BDDialogParams
import com.cylara.app.R
import com.huawei.hms.ads.HwAds
import com.ishumei.smantifraud.SmAntiFraud
import com.miui.zeus.mimo.sdk.MimoSdk
import com.pridador.video.config.Constant
import com.qq.e.comm.managers.GDTAdSdk
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.commonsdk.UMConfigure
import lib.common.app.sdk.SdkInitializer

class MeiShiApplication : Application() {

    /**
     * lazy is synchronized by default, so the API is created and registered only once, on the
     * first getWxApi call.
     */
    private val weixinApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, WX_APP_ID).apply { registerApp(WX_APP_ID) }
    }

    override fun onCreate() {
        // Set before anything else in onCreate; reading instance any earlier throws, since it is
        // lateinit.
        instance = this
        super.onCreate()
    }

    /**
     * Guarded by the initSdks lock.
     */
    private var sdksStarted = false

    // Once in the process, after the privacy consent: on 同意 (from its own thread), or at a start
    // that finds it stored.
    @Synchronized
    fun initSdks() {
        if (!sdksStarted) {
            // Set before the SDK calls, so a second call returns at once and an init that throws
            // is not retried.
            sdksStarted = true
            SdkInitializer.init(this)
            //初始化友盟SDK
            UMConfigure.init(
                this, Constant.UMengSDK.APPID.id,
                MeiShiApplication.instance.channel(), 1, ""
            )
            //广点通SDK
            GDTAdSdk.init(this, Constant.GDTSDKID.APPID.id)
            //联盟百度SDK
            BDAdConfig.Builder().setAppName(getString(R.string.app_name))
                .setAppsid(Constant.BaiduSDKID.APPID.id)
                .setDialogParams(
                    BDDialogParams.Builder()
                        .setDlDialogType(0)
                        .setDlDialogAnimStyle(0).build()
                ).build(this).init()
            //初始化抗刷榜系统
            val options = SmAntiFraud.SmOption()
            options.organization = Constant.ShuMeiSDK.ORGANIZATIONID.id
            options.appId = Constant.ShuMeiSDK.APPID.id
            options.publicKey = this.getString(R.string.sm_key)
            options.encryptVer = SmAntiFraud.EncryptVer.V3
            SmAntiFraud.create(this, options)

            //初始化小米开放平台SDK
            MimoSdk.init(this)
            // Turns off the debug and staging modes of the Mimo SDK.
            MimoSdk.setDebugOn(false)
            MimoSdk.setStagingOn(false)

            //初始化华为Ads
            HwAds.init(this)
        }
    }

    fun getWxApi(): IWXAPI = weixinApi

    // Umeng channel name.
    fun channel(): String = CHANNEL

    companion object {
        lateinit var instance: MeiShiApplication

        /**
         * Used both to create the API object and to register the app.
         */
        private const val WX_APP_ID = "YOUR_WEIXIN_APP_ID"
        private const val CHANNEL = "official"
    }
}
