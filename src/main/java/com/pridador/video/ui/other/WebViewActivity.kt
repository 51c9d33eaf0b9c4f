/*
 * Shows one of three fixed documents in a WebView, chosen by the title extra that start sets, and
 * the same title fills the title bar. Unlike DeepWebViewActivity, JavaScript stays off here and
 * back closes the screen directly.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import com.cylara.app.R
import com.pridador.delegatelib.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity() {

    companion object {
        fun start(context: Context, title: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val title = intent.getStringExtra("title").orEmpty()
        tv_title_name.text = title
        iv_title_back.setOnClickListener {
            finish()
        }
        web_view.webViewClient = WebViewClient()
        // The title must match one of these strings exactly; any other value, including a missing
        // title, loads about:blank.
        web_view.loadUrl(
            when (title) {
                "用户服务协议" -> "http://web.video-app.example/user_agreement.html"
                "隐私保护政策" -> "http://web.video-app.example/privacy_policy.html"
                "美视社区管理规定" -> "http://web.video-app.example/community_rules.html"
                else -> "about:blank"
            }
        )
    }

    override fun onDestroy() {
        web_view.destroy()
        super.onDestroy()
    }
}
