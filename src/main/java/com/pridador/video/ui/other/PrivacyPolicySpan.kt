/*
 * Clickable span that opens WebViewActivity with the privacy-policy title when tapped.
 */
package com.pridador.video.ui.other

import android.view.View

/**
 * 超文本 隐私协议
 */
class PrivacyPolicySpan(private val activity: PrivacyInterceptActivity) : PrivacyInterceptActivity.PolicyLinkSpan() {

    override fun onClick(widget: View) {


        WebViewActivity.start(activity,"隐私保护政策")


    }
}
