/*
 * Implements every CpuAdView internal status callback with an empty body, so impressions, clicks,
 * landing-page exits, load errors and content status are received and ignored.
 */
package app.baidu.video

import com.baidu.mobads.sdk.api.CpuAdView

class AdStatusListener : CpuAdView.CpuAdViewInternalStatusListener {
    override fun onAdImpression(impressionAdNums: String) {
    }

    override fun onAdClick() {
    }

    override fun onExitLp() {
    }

    override fun onContentImpression(impressionContentNums: String) {
    }

    override fun onContentClick() {
    }

    override fun loadDataError(message: String) {
    }

    override fun onLpContentStatus(data: Map<String, Any>) {
    }
}
