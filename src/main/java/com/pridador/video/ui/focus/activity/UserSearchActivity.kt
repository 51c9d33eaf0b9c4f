/*
 * Runs a user search each time Enter is pressed in the keyword field. The shared major map is set
 * to page 1 and the typed text, wrapped under the key "major" in a JSON body, and posted with the
 * saved user token through FocusApi.searchUsers. The request runs on an IO thread, its result
 * arrives on the main thread, and bindToLifecycle ties the call to the activity's lifecycle. Each
 * success swaps in a new RecUserAdapter over the returned list, with a RecUserListener given a way
 * to reach the list view.
 */
package com.pridador.video.ui.focus.activity

import android.os.Bundle
import android.view.KeyEvent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.RecUserData
import com.pridador.video.ui.focus.adapter.RecUserAdapter
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import app.core.feature.api.FocusApi
import app.core.feature.ui.focus.RecUserListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_user_search.*

/**
 * 用户搜索
 */
class UserSearchActivity : BaseActivity() {
    val api: FocusApi by lazy {
        ServiceLocator.create(FocusApi::class.java)
    }
    // Kept across searches, so each Enter overwrites page and kw while any other entry put into
    // the map stays in the next request.
    val major: HashMap<String, Any> by lazy {
        HashMap()
    }
    private val mUserToken: String by Preference("userToken", "", "userInfo")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_search)
        et_search_kw.setOnKeyListener {
                // Only Enter starts a search and is consumed; every other key returns false so the
                // field still handles normal typing.
                _, keyCode, event ->if (keyCode == KeyEvent.KEYCODE_ENTER) {
            major["page"] = 1
            major["kw"] = et_search_kw.text.toString()
            api.searchUsers(mUserToken, PostJsonBodyBuilder().add("major", major).build())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object : ResultCallback<RecUserData>() {
                    override fun onSuccess(data: RecUserData?) {
                        // A null response or null list becomes an empty list, so a search that
                        // returns no data clears the earlier results.
                        rv_search_user.adapter = RecUserAdapter(this@UserSearchActivity, data?.list ?: ArrayList())
                            .also { it.listener = RecUserListener(this@UserSearchActivity) { rv_search_user } }
                    }

                    override fun onError(e: HException) {
                    }
                })
            return@setOnKeyListener true

        }
            false
        }

        iv_title_back.setOnClickListener {
            finish()
        }

        tv_title_name.text = "用户搜索"

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        rv_search_user.layoutManager = linearLayoutManager
        (rv_search_user.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

    }


    companion object{
        const val DEFAULT_VALUE = 0

    }

}
