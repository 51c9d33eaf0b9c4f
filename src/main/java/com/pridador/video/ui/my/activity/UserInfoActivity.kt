package com.pridador.video.ui.my.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cylara.app.R
import com.google.gson.Gson
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.bean.UserInfo
import kotlinx.android.synthetic.main.activity_user_info.*

class UserInfoActivity : BaseActivity() {

    private val mUserInfo: String by Preference("userInfo", "", "userInfo")

    companion object {
        fun start(context: Context, name: String) {
            val intent = Intent(context, UserInfoActivity::class.java)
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
        // Gson gives null when no user is stored.
        val user: UserInfo? = Gson().fromJson(mUserInfo, UserInfo::class.java)
        user?.let {
            val sex = when (it.sex) {
                0 -> "男"
                1 -> "女"
                else -> ""
            }
            tv_user_info.text = "ID：${it.id}\n昵称：${it.userName}\n性别：$sex\n年龄：${it.age}\n简介：${it.description}"
        }
    }
}
