/*
 * Loads one express ad from the Pangle ad SDK into a given container. loadExpressAd creates an
 * ad-native object for the container's context. When ads load, it adds the first ad's view to the
 * container and then renders it. Load errors are ignored, and any further ads are dropped.
 */
package common.kit.app.ad

import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

object PangleAdHolder {
    fun adManager(): TTAdManager = TTAdSdk.getAdManager()

    // Asks for an express ad of [code]; one that fills shows in [container], none leaves it empty.
    fun loadExpressAd(code: String, container: ViewGroup) {
        // The ad slot sets only the code id.
        adManager().createAdNative(container.context).loadNativeExpressAd(AdSlot.Builder().setCodeId(code).build(),
            object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String?) {}

                override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                    ads?.firstOrNull()?.let {
                        container.addView(it.expressAdView)
                        it.render()
                    }
                }
            })
    }
}
