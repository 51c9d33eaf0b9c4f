package com.pridador.video.application

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MeiShiApplication : Application() {

    private val weixinApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, WX_APP_ID).apply { registerApp(WX_APP_ID) }
    }

    override fun onCreate() {
        instance = this
        super.onCreate()
    }

    fun getWxApi(): IWXAPI = weixinApi

    // Umeng channel name.
    fun channel(): String = CHANNEL

    companion object {
        lateinit var instance: MeiShiApplication

        private const val WX_APP_ID = "YOUR_WEIXIN_APP_ID"
        private const val CHANNEL = "official"
    }
}
