/*
 * Opens a given URL with a title in a WebView that has JavaScript and DOM storage turned on. start
 * passes the title and url as extras. Back steps through the page history before leaving the
 * screen, and the WebView is destroyed in onDestroy.
 */
package com.pridador.video.ui.other

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import com.cylara.app.R
import com.pridador.delegatelib.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

class DeepWebViewActivity : BaseActivity() {

    companion object {
        fun start(context: Context, title: String, url: String) {
            val intent = Intent(context, DeepWebViewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        tv_title_name.text = intent.getStringExtra("title")
        iv_title_back.setOnClickListener {
            onBackPressed()
        }
        // The pages it opens (lottery, carve-up) are scripted web pages.
        web_view.settings.javaScriptEnabled = true
        web_view.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web_view.webViewClient = WebViewClient()
        web_view.loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun onBackPressed() {
        // Only when the history is exhausted does back leave the activity.
        if (web_view.canGoBack()) {
            web_view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        web_view.destroy()
        super.onDestroy()
    }
}
