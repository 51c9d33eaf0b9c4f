package com.cylara.app.wxapi

import android.app.Activity
import android.os.Bundle
import app.core.base.bus.RxBus
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.WXBean
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** WeChat answers the app here (the SDK's rule: <application id>.wxapi.WXEntryActivity). */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MeiShiApplication.instance.getWxApi().handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    // A granted authorization hands its code to 账号管理, which binds with it.
    override fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            RxBus.getInstance().post(WXBean(resp.code))
        }
    }
}
