/*
 * Shows the list of accounts the user follows, with pull-to-refresh and empty, error and content
 * states. It loads the first page the same way as the fans screen. It also listens on RxBus for
 * UserProfileActivity.CollectParams events, keeping only the latest one. The next onResume applies
 * that event: for collectType 0 it removes the row whose collectId matches and lowers the title
 * count. The event is cleared on each resume, and the bus subscription is unregistered in
 * onDestroy.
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
import com.pridador.video.bean.FollowedData
import com.pridador.video.ui.customview.MeiShiPullHeader
import app.core.base.bus.RxBus
import common.core.net.RequestBody
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import app.core.video.api.UserApi
import app.core.video.ui.widget.LoadMoreFooter
import common.core.app.ui.my.listener.FollowedRefreshListener
import common.core.app.ui.my.adapter.FollowedAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class FollowedActivity: BaseActivity() {
    /**
     * The user token sent with every followed-list request comes from this preference delegate.
     */
    private val userTokenPreference = Preference("userToken", "", "userInfo")
    private val mUserToken by userTokenPreference

    private val apiLazy = lazy { ServiceLocator.create(UserApi::class.java) }
    private var adapter : FollowedAdapter? = null
    /**
     * One params map is reused by every load, and each load overwrites pageIndex and pageSize.
     */
    private val majorLazy = lazy{ hashMapOf<String, Any>() }
    private val params by majorLazy
    private var pageIndex = 1
    private var pageSize = 50
    /**
     * Holds the latest profile event received from the bus until onResume consumes and clears it.
     */
    private var userProfileEvent : UserProfileActivity.CollectParams? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_followed)
        // The title shows the "count" string extra in parentheses. onResume rewrites this extra
        // after removals.
        findViewById<TextView>(R.id.tv_title_name).text = "关注(${intent.getStringExtra("count")})"
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rv_followed).apply{
            this.layoutManager = layoutManager
        }
        // The default DefaultItemAnimator passes this cast. Turning off change animations stops
        // rebound rows from crossfading.
        findViewById<RecyclerView>(R.id.rv_followed).itemAnimator.run {
            this as SimpleItemAnimator
            supportsChangeAnimations = false
        }
        findViewById<SpringView>(R.id.sv_follow_refresh).apply{
            header = MeiShiPullHeader(this@FollowedActivity)
            footer = LoadMoreFooter()
        }
        findViewById<SpringView>(R.id.sv_follow_refresh).setListener(FollowedRefreshListener(this))
        findViewById<ImageView>(R.id.iv_title_back).setOnClickListener(FollowedClickListener(0,this@FollowedActivity))

        // If the error layout or its retry view is missing, no retry listener is attached.
        findViewById<MultiStateView>(R.id.multi_state_view_followed).getView(MultiStateView.ViewState.ERROR)?.findViewById<RoundBackGround>(R.id.retry)?.setOnClickListener(FollowedClickListener(1,this@FollowedActivity))
        loadFollowed()

        // Events can arrive while this screen is in the background. Only the last one before the
        // next onResume is kept and applied.
        disposable = RxBus.getInstance().toObservable(UserProfileActivity.CollectParams::class.java).subscribe {
            userProfileEvent = it
        }
    }
    private var disposable:Disposable ?= null

    /**
     * The bus subscription is unregistered here so events stop reaching this activity after it is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.let{
            RxBus.getInstance().unregister(it)
        }
    }
    override fun onResume() {
        super.onResume()
        // If no adapter exists yet because the first load has not succeeded, the event is dropped
        // without changing any rows.
        userProfileEvent?.let {event ->
            if(event.collectType == 0){
                adapter?.let{ mAdapter->
                    val collectId = event.collectId
                    var index = -1
                    // The loop runs over every row and keeps the last index whose collectId
                    // matches. At most one row is removed.
                    for((ind, u) in mAdapter.items.withIndex()){
                        if(u.collectId == collectId) index = ind
                    }
                    if (index != -1) {
                        mAdapter.items.removeAt(index)
                        mAdapter.notifyItemRemoved(index)
                        // The count extra is parsed and lowered by one, so "12" becomes "11". A
                        // missing or non-numeric count is stored as null.
                        intent.putExtra("count", intent.getStringExtra("count")?.toIntOrNull()?.minus(1)?.toString())
                    }
                    // Removing the last row switches the state view to empty. The check uses the
                    // adapter's context, which is this activity.
                    if(mAdapter.items.isNullOrEmpty()){
                        val context = mAdapter.context
                        if(context is FollowedActivity){
                            context.findViewById<MultiStateView>(R.id.multi_state_view_followed).setViewState(MultiStateView.ViewState.EMPTY)
                        }
                    }
                }
                // The title shows the launching count, one less for each row removed here.
                findViewById<TextView>(R.id.tv_title_name).text = "关注(${intent.getStringExtra("count")})"
            }
        }
        // Clearing the event here means each event is applied at most once, whatever its
        // collectType.
        userProfileEvent = null
    }

    /**
     * Requests the first page of followed accounts, then updates the refresh control, state view
     * and adapter from the result.
     */
    internal fun loadFollowed() {
        pageIndex = 1
        params["pageIndex"] = pageIndex
        params["pageSize"] = pageSize
        val bodyMap = HashMap<String, Any>()
        bodyMap["major"] = params
        // Produces a body shaped like {"major":{"pageIndex":1,"pageSize":50}}.
        val content = Gson().toJson(bodyMap)
        // The request runs on the io scheduler, its callbacks run on the main thread, and the
        // lifecycle binding ties the stream to this activity.
        apiLazy.value.getFollowed(mUserToken, RequestBody(content, null))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResultCallback<FollowedData>() {
                override fun onError(e: HException) {
                    // The spinner is stopped on both outcomes so a pull or load-more gesture
                    // always ends.
                    findViewById<SpringView>(R.id.sv_follow_refresh).onFinishFreshAndLoad()
                    findViewById<MultiStateView>(R.id.multi_state_view_followed).setViewState(MultiStateView.ViewState.ERROR)
                }

                override fun onSuccess(data: FollowedData?) {
                    findViewById<SpringView>(R.id.sv_follow_refresh).onFinishFreshAndLoad()
                    data?.let {
                        with(adapter) {
                            if (null == this) {
                                // The first result decides between the empty and content states
                                // before the adapter is built from its list.
                                if(it.list.isNullOrEmpty()) findViewById<MultiStateView>(R.id.multi_state_view_followed).setViewState(MultiStateView.ViewState.EMPTY) else findViewById<MultiStateView>(R.id.multi_state_view_followed).setViewState(MultiStateView.ViewState.CONTENT)
                                adapter =
                                    FollowedAdapter(this@FollowedActivity, it.list)
                                findViewById<RecyclerView>(R.id.rv_followed).adapter = adapter
                            } else {
                                // A reload with no rows keeps the current rows and state.
                                // Otherwise, the existing adapter's list is replaced and fully
                                // redrawn.
                                if(it.list.isNullOrEmpty()) Unit else adapter?.apply {
                                    findViewById<MultiStateView>(R.id.multi_state_view_followed).setViewState(MultiStateView.ViewState.CONTENT)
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
