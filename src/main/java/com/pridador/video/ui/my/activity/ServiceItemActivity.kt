/*
 * Lists the service-terms entries; each row opens WebViewActivity with a fixed title string, and
 * the back button closes the screen.
 */
package com.pridador.video.ui.my.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.cylara.app.R
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.ui.other.WebViewActivity
import kotlinx.android.synthetic.main.activity_service_item.*

class ServiceItemActivity : BaseActivity() {

    companion object {

        fun startWith(context: Context) {
            context.startActivity(Intent(context, ServiceItemActivity::class.java))
        }
    }

    // initTitle and bindClicks run after setContentView because they reach the views through
    // synthetic properties that need the inflated layout.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_item)
        initTitle()
        bindClicks()
    }

    private fun initTitle() {
        layout_title.setBackgroundColor(ContextCompat.getColor(this, R.color.color_white))
        tv_title_name.text = "服务条款"
    }

    private fun bindClicks() {
        iv_title_back.setOnClickListener {
            finish()
        }
        // Each row passes only a title string to WebViewActivity.start; no address is given from
        // here.
        layout_protocol.setOnClickListener {
            WebViewActivity.start(this, "用户服务协议")
        }
        layout_item.setOnClickListener {
            WebViewActivity.start(this, "隐私保护政策")
        }
        layout_community.setOnClickListener {
            WebViewActivity.start(this, "美视社区管理规定")
        }
    }
}
