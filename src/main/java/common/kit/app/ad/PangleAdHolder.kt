package common.kit.app.ad

import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk

object PangleAdHolder {
    fun adManager(): TTAdManager = TTAdSdk.getAdManager()
}
