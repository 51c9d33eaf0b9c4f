/*
 * Shows a minimal profile screen built from a single "name" extra. start puts the name into the
 * Intent, and onCreate writes it into both the title bar and the nickname line.
 */
package com.pridador.video.ui.my.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cylara.app.R
import com.pridador.delegatelib.BaseActivity
import kotlinx.android.synthetic.main.activity_user_info.*

class UserInfoActivity : BaseActivity() {

    companion object {
        fun start(context: Context, name: String) {
            val intent = Intent(context, UserInfoActivity::class.java)
            // This key must match the two getStringExtra("name") reads in onCreate.
            intent.putExtra("name", name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        tv_title_name.text = intent.getStringExtra("name")
        iv_title_back.setOnClickListener {
            finish()
        }
        // The profile hands on only the name (its user's other details are not passed).
        tv_user_info.text = "昵称：${intent.getStringExtra("name")}"
    }
}
