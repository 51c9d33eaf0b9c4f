package lib.common.app.sdk

import android.content.Context
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.kwad.sdk.api.KsAdSDK

object SdkInitializer {

    // Pangle, its content SDK and Kuaishou start on first use of their entry points.
    fun init(context: Context) {
        TTAdSdk.getAdManager().createAdNative(context)
        DPSdk.factory()
        KsAdSDK.getLoadManager()
    }
}
