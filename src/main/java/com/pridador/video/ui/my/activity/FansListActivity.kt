/*
 * Shows the signed-in user's fan list in a pull-to-refresh list, with empty, error and content
 * states. onCreate sets up the views and calls loadFans, which posts the first page with the
 * stored user token. The result is handled on the main thread and is bound to the activity
 * lifecycle. The first successful result creates the adapter. Later results replace its rows in
 * place.
 */
package com.pridador.video.ui.my.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.Gson
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.video.R
import com.pridador.video.bean.FansData
import com.pridador.video.ui.customview.MeiShiPullHeader
import common.core.net.RequestBody
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import app.core.video.api.UserApi
import app.core.video.ui.widget.LoadMoreFooter
import common.core.app.ui.my.listener.FansRefreshListener
import common.core.app.ui.my.adapter.FansAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class FansListActivity: BaseActivity() {
    /**
     * The user token sent with every fans request comes from this preference delegate.
     */
    private val userTokenPreference = Preference("userToken", "", "userInfo")
    private val mUserToken by userTokenPreference

    /**
     * The UserApi service is created on first use, so the first call to loadFans creates it.
     */
    private val apiLazy = lazy { ServiceLocator.create(UserApi::class.java) }
    private var adapter : FansAdapter? = null
    /**
     * One params map is kept for the activity's life, and every load overwrites the same two keys.
     */
    private val majorLazy = lazy{ hashMapOf<String, Any>() }
    private val params by majorLazy
    /**
     * loadFans sets pageIndex back to 1 each time, so each request asks for the first 50 rows.
     */
    private var pageIndex = 1
    private var pageSize = 50
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fans)
        // The title shows the "count" string extra from the launching intent in parentheses. If
        // the extra is missing, the text reads "null".
        findViewById<TextView>(R.id.tv_title_name).text = "粉丝(${intent.getStringExtra("count")})"
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rv_fans).apply{
            this.layoutManager = layoutManager
        }
        // The cast needs an animator that extends SimpleItemAnimator, which the default
        // DefaultItemAnimator does. Without change animations, rows rebound by
        // notifyDataSetChanged do not crossfade.
        findViewById<RecyclerView>(R.id.rv_fans).itemAnimator.run {
            this as SimpleItemAnimator
            supportsChangeAnimations = false
        }
        findViewById<SpringView>(R.id.sv_fans_refresh).apply{
            header = MeiShiPullHeader(this@FansListActivity)
            footer = LoadMoreFooter()
        }
        // loadFans is internal, so code in the same module can call it.
        findViewById<SpringView>(R.id.sv_fans_refresh).setListener(FansRefreshListener(this))
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener(FansClickListener(0,this@FansListActivity))
        // The retry view sits inside the error-state layout, and the safe calls skip the listener
        // if either view is absent.
        findViewById<MultiStateView>(R.id.multi_state_view_fans).getView(MultiStateView.ViewState.ERROR)?.findViewById<RoundBackGround>(R.id.retry)?.setOnClickListener(FansClickListener(1,this@FansListActivity))
        loadFans()
    }

    /**
     * Requests the first page of fans and then updates the refresh control, state view and adapter
     * from the result.
     */
    internal fun loadFans() {
        pageIndex = 1
        params["pageIndex"] = pageIndex
        params["pageSize"] = pageSize
        val bodyMap = HashMap<String, Any>()
        bodyMap["major"] = params
        // Produces a body shaped like {"major":{"pageIndex":1,"pageSize":50}}.
        val content = Gson().toJson(bodyMap)
        // The network call runs on the io scheduler. The callbacks run on the main thread, and the
        // lifecycle binding ends the stream when the activity's lifecycle ends it.
        apiLazy.value.getFans(mUserToken, RequestBody(content, null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResultCallback<FansData>() {
                override fun onError(e: HException) {
                    // The pull or load spinner is stopped on both outcomes so the refresh control
                    // is not left spinning.
                    findViewById<SpringView>(R.id.sv_fans_refresh).onFinishFreshAndLoad()
                    findViewById<MultiStateView>(R.id.multi_state_view_fans).setViewState(MultiStateView.ViewState.ERROR)
                }

                override fun onSuccess(data: FansData?) {
                    findViewById<SpringView>(R.id.sv_fans_refresh).onFinishFreshAndLoad()
                    // A null result leaves the list and the view state unchanged.
                    data?.let {
                        with(adapter) {
                            if (null == this) {
                                // The empty or content state is decided when the adapter is first
                                // created; a later load with rows shows the content again.
                                if(it.list.isNullOrEmpty()) findViewById<MultiStateView>(R.id.multi_state_view_fans).setViewState(MultiStateView.ViewState.EMPTY) else findViewById<MultiStateView>(R.id.multi_state_view_fans).setViewState(MultiStateView.ViewState.CONTENT)
                                adapter =
                                    FansAdapter(this@FansListActivity, it.list)
                                findViewById<RecyclerView>(R.id.rv_fans).adapter = adapter
                            } else {
                                // A reload that returns no rows keeps the rows and state already
                                // on screen. Otherwise, the same adapter's list is refilled and
                                // redrawn.
                                if(it.list.isNullOrEmpty()) Unit else adapter?.apply {
                                    findViewById<MultiStateView>(R.id.multi_state_view_fans).setViewState(MultiStateView.ViewState.CONTENT)
                                    items.clear()
                                    items.addAll(it.list)
                                    notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            })
    }

    companion object {

    }
}
