/*
 * Clickable span that opens WebViewActivity with the user-agreement title when tapped.
 */
package com.pridador.video.ui.other

import android.view.View

/**
 * 超文本 用户协议
 */
class UserAgreementSpan(private val activity: PrivacyInterceptActivity) : PrivacyInterceptActivity.PolicyLinkSpan() {

    override fun onClick(widget: View) {


        WebViewActivity.start(activity,"用户服务协议")


    }
}
