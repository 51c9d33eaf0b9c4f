package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.OrientationHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.HException
import com.pridador.video.R
import com.pridador.video.bean.MainTabData
import com.pridador.video.bean.PlayData
import com.pridador.video.bean.UserInfo
import com.pridador.video.bean.VideoComments
import com.pridador.video.ui.customview.MeiShiPullHeader
import com.pridador.video.ui.customview.MultiVideoPlayer
import com.pridador.video.ui.customview.ViewPagerLayoutManager
import com.pridador.video.ui.other.adapter.PlayVideoAdapter
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle4.LifecycleProvider

import app.core.base.bus.RxBus
import common.core.net.RequestBody
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import app.core.video.api.ApiService
import app.core.feature.api.FocusApi
import app.core.video.api.UserApi
import core.app.video.ui.other.BackClickListener
import core.app.video.ui.other.PageChangeListener
import core.app.video.ui.other.PlayItemListener
import core.app.video.ui.other.RefreshListener
import app.core.video.ui.widget.LoadMoreFooter as NoMoreFooter

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_play_video.*

class PlayVideoActivity : BaseActivity() {

    // Builds the intent with the ids and focus-icon flag, and always sets from_page to
    // "author_product". Because "collectType" is present, onCreate reads the ids from extras, and
    // loadPlayList uses the author-product endpoint unless a "sort" extra is also present.
    companion object {
        /**
         * Shared by all instances: onCreate increments it and onDestroy decrements it, so it holds
         * the number of these activities created and not yet destroyed.
         */
        var instanceCount = 0
        fun launch(context: Context, videoId:Int, collectType: Int, collectId: Int, showFocusIcon: Boolean){
            context.startActivity(Intent(context, PlayVideoActivity::class.java).also {
                it.putExtra("videoId", videoId)
                it.putExtra("collectType", collectType)
                it.putExtra("collectId", collectId)
                it.putExtra("show_focus_icon", showFocusIcon)
                it.putExtra("from_page","author_product")
            })
        }
    }

    class CollectKey(var uid: Long, var kind: Int)
    class LongHolder(var key: Long)
    class DeleteVideoEvent(val videoId: Long)

    // onPause, onResume and onDestroy act only on the player at this adapter position. It starts
    // at 0, the first page.
    var playPosition = 0
    // Raised before a request is sent and lowered in every onError. Example: the first call sends
    // 1; if it fails the value drops back to 0, so the next call sends 1 again.
    var pageIndex = 0
    // Stays null until the first successful response, when handlePlayData creates it. Several
    // loadPlayList branches treat null as "first page".
    var adapter : PlayVideoAdapter? = null
    var userInfo: UserInfo? = null
    var tabData: MainTabData? = null
    var videoId = 0
    var collectType = 0
    var collectId = 0

    val api by lazy {
        ServiceLocator.create(ApiService::class.java)
    }
    val focusApi by lazy {
        ServiceLocator.create(FocusApi::class.java)
    }
    val userApi by lazy {
        ServiceLocator.create(UserApi::class.java)
    }

    // Reused parameter map for every playlist request. It is cleared at the start of each
    // loadPlayList and sent as the JSON object {"major": major}.
    val major by lazy {
        HashMap<String, Any>()
    }

    // Sent as pageSize in every request branch.
    val pageSize = 30
    val manager by lazy {
        ViewPagerLayoutManager(this, OrientationHelper.VERTICAL)
    }

    // The token goes with every playlist request. When it is empty, onCreate does not parse
    // mUserInfo.
    var mUserToken: String by Preference("userToken", "", "userInfo")
    var mUserInfo: String by Preference("userInfo", "", "userInfo")

    // Set to false only when a response after the first one comes back with an empty list.
    var hasMore = true
    // Used only in onResume to end the comments subscription at ON_STOP.
    val lifecycleProvider: LifecycleProvider<Lifecycle.Event> by lazy {
        AndroidLifecycle.createLifecycleProvider(this)
    }
    // Read once, when handlePlayData creates the adapter. onCreate therefore sets it from the
    // extra before calling loadPlayList.
    var showFocusIcon = true


    // Uses the layout manager to find the item view currently laid out at the position. If no view
    // is attached there, or the cast to PlayHolder throws, the exception is swallowed and null is
    // returned. Every caller uses ?., so a missing player makes the call a no-op.
    fun findPlayerAt(position: Int): MultiVideoPlayer? {
        val itemView = manager.findViewByPosition(position)
        if (itemView != null) {
            try {
                val videoHolder = rv_play_list.getChildViewHolder(itemView) as PlayVideoAdapter.PlayHolder
                return videoHolder.itemView.findViewById(R.id.normal_player)
            }catch (e: Exception){}
        }
        return null
    }

    // Fills the common parameters, then picks one endpoint from the intent extras in this order:
    // "sort", then the from_page values, then the default list. Every branch subscribes on the io
    // scheduler and delivers on the main thread, bound to the lifecycle. Failures roll back
    // pageIndex, and successes go to handlePlayData.
    fun loadPlayList(){
        major.clear()
        major["videoId"] = videoId
        // Collection ids are sent only when onCreate could have read them from extras. Otherwise
        // both are sent as 0.
        if ( intent.hasExtra("info") ||  intent.hasExtra("collectType")  ){
            major["collectType"] = collectType
            major["collectId"] = collectId
        }else{
            major["collectType"] = 0
            major["collectId"] = 0
        }
        // "sort" is read here only when "channelId" is present, but a "sort" extra alone still
        // selects the sorted endpoint below.
        if (intent.hasExtra("channelId")){
            major["channelId"] = intent.getIntExtra("channelId", 0)
            major["sort"] = intent.getIntExtra("sort", 0)
        }

        // Pre-increment, so the first request sends pageIndex 1.
        major["pageIndex"] = ++pageIndex
        major["pageSize"] = pageSize
        // Checked before from_page, so an intent carrying both uses the sorted list.
        if ( intent.hasExtra("sort")){
            api.getSortedPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }
        else if (intent.hasExtra("from_page")  && intent.getStringExtra("from_page") == "focus"){
            api.getFocusPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }
        else if (intent.hasExtra("from_page")  && intent.getStringExtra("from_page") == "liked"){
            // Drops the common parameters and builds cursor-style ones instead. Before the adapter
            // exists, the page is forced to 1. Example: with pageIndex 2 and 30 loaded items, the
            // ids of item 29 are sent as the cursor.
            major.clear()
            if (adapter == null){
                pageIndex = 1

            }

            if (pageIndex == 1){
                major["videoId"] = videoId
                major["collectType"] = collectType
                major["collectId"] = collectId
            }else{
                // If the adapter list is empty on a later page, only pageIndex and pageSize are
                // sent.
                if (adapter!=null && adapter!!.list.isNotEmpty()){
                    val lastVideo = adapter!!.list[adapter!!.list.size-1]
                    major["videoId"] = lastVideo.videoId
                    major["collectType"] = lastVideo.collectType
                    major["collectId"] = lastVideo.collectId
                }
            }
            major["pageIndex"] = pageIndex
            major["pageSize"] = pageSize

            api.getLikedPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }
        else if (intent.hasExtra("from_page")  && intent.getStringExtra("from_page") == "other_liked"){
            // Same cursor paging as the "liked" branch, plus the "uid" extra, which defaults to 0.
            major.clear()
            if (adapter == null){
                pageIndex = 1

            }

            if (pageIndex == 1){
                major["videoId"] = videoId
                major["collectType"] = collectType
                major["collectId"] = collectId
            }else{
                if (adapter!=null && adapter!!.list.isNotEmpty()){
                    val lastVideo = adapter!!.list[adapter!!.list.size-1]
                    major["videoId"] = lastVideo.videoId
                    major["collectType"] = lastVideo.collectType
                    major["collectId"] = lastVideo.collectId
                }
            }
            major["pageIndex"] = pageIndex
            major["pageSize"] = pageSize
            major["uid"] = intent.getLongExtra("uid",0)

            api.getOtherLikedPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }else if (intent.hasExtra("from_page")  && intent.getStringExtra("from_page") == "my_product"){
            // Keeps the common parameters built above. On pages after the first, only videoId is
            // replaced, with the last loaded video's id.
            if (pageIndex == 1){
                major["videoId"] = videoId
            }else{
                if (adapter!=null && adapter!!.list.isNotEmpty()){
                    major["videoId"] = adapter!!.list[adapter!!.list.size - 1].videoId
                }
            }

            api.getProductPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }else if (intent.hasExtra("from_page")  && intent.getStringExtra("from_page") == "author_product"){
            // This is the branch reached from launch. It pages by the last loaded videoId, like
            // "my_product", but calls a different endpoint.
            if (pageIndex == 1){
                major["videoId"] = videoId
            }else{
                if (adapter!=null && adapter!!.list.isNotEmpty()){
                    major["videoId"] = adapter!!.list[adapter!!.list.size - 1].videoId
                }
            }

            api.getAuthorProductPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }

        else
        {
            // Used when no "sort" extra is present and from_page matches none of the values above,
            // including when it is absent. The common parameters are sent unchanged.
            api.getPlayList(mUserToken, RequestBody(Gson().toJson(hashMapOf<String, Any>("major" to major)), null)).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
                    .subscribe(object : ResultCallback<PlayData>() {
                        override fun onError(e: HException) {
                            pageIndex --
                        }

                        override fun onSuccess(data: PlayData?) {
                            handlePlayData(data)
                        }
                    })
        }
    }

    // Ignores a null response. The first response creates the adapter with its list, even an empty
    // one, and attaches it to the RecyclerView. A later non-empty page is appended; e.g. with 30
    // items and 30 new ones, rows 30 to 59 are announced via notifyItemRangeInserted(30, 30). A
    // later empty page marks the end.
    private fun handlePlayData(data: PlayData?){
        if (data != null) {
            if (adapter == null){
                adapter = PlayVideoAdapter(this, data.list, showFocusIcon).also {
                    it.playItemListener = PlayItemListener(this)
                }
                rv_play_list.adapter = adapter
            }else if (data.list.isNotEmpty()){
                adapter?.let {
                    val size = it.list.size
                    it.list.addAll(data.list)
                    it.notifyItemRangeInserted(size, data.list.size)
                }
                // Ends the load-more state of the refresh view. The first-response path does not
                // call this.
                sv_index_refresh.onFinishFreshAndLoad()
            }else{
                hasMore = false
                sv_index_refresh.onFinishFreshAndLoad()
                // Turns off the footer that onCreate created with the "no more videos" text.
                sv_index_refresh.getFooter(NoMoreFooter::class.java).enabled = false
            }
        }
    }


    // Set-up order matters. The fullscreen flags go before setContentView. The refresh view is
    // wired with its pull header disabled, so only the footer's load-more is active. The extras
    // are parsed before loadPlayList reads videoId, collectType and collectId.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(com.cylara.app.R.layout.activity_play_video)
        sv_index_refresh.setHeader(MeiShiPullHeader(this))
        sv_index_refresh.setEnableHeader(false)
        sv_index_refresh.setFooter(NoMoreFooter("暂无更多视频"))
        sv_index_refresh.setListener(RefreshListener(this))
        rv_play_list.layoutManager = manager
        manager.onViewPagerListener = PageChangeListener(this)

        iv_back.setOnClickListener ( BackClickListener(this))

        // Precedence for the starting video: the "info" parcelable, then the separate
        // "collectType" extras, then a bare videoId. The !! assumes the "info" extra holds a
        // MainTabData.
        if (intent.hasExtra("info")){
            tabData = intent.getParcelableExtra("info")
            videoId = tabData!!.videoId
            collectType = tabData!!.collectType
            collectId = tabData!!.collectId
        }
        else if (intent.hasExtra("collectType")){
            videoId = intent.getIntExtra("videoId", 0)
            collectType = intent.getIntExtra("collectType", 0)
            collectId = intent.getIntExtra("collectId", 0)
        }else{
            videoId = intent.getIntExtra("videoId", 0)
        }

        if (!mUserToken.isNullOrEmpty()){
            // Parses the stored JSON into UserInfo only for a logged-in token.
            userInfo = Gson().fromJson(mUserInfo, object: TypeToken<UserInfo>() {}.type)
        }

        if (intent.hasExtra("show_focus_icon")){
            showFocusIcon = intent.getBooleanExtra("show_focus_icon", true)
        }

        // Any UserInfo posted on the bus replaces the cached userInfo on the main thread until the
        // lifecycle binding ends the subscription.
        RxBus.getInstance().toObservable(UserInfo::class.java).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
            .subscribe(object : Consumer<UserInfo> {
                override fun accept(user: UserInfo?) {
                    userInfo = user
                }
            })
        loadPlayList()
        // Counted only after the first request has been started.
        instanceCount++
    }

    // Decrements the shared count and releases the player on the current page, if that view is
    // still attached.
    override fun onDestroy() {
        super.onDestroy()
        --instanceCount
        findPlayerAt(playPosition)?.release()
    }

    // Pauses only the current page's player. Other attached items are not touched.
    override fun onPause() {
        super.onPause()
        findPlayerAt(playPosition)?.onVideoPause()
    }

    // Resumes the current page's player, then listens for VideoComments events.
    override fun onResume() {
        super.onResume()
        findPlayerAt(playPosition)?.onVideoResume()
        // Each onResume opens a new subscription, which the provider disposes at ON_STOP.
        RxBus.getInstance().toObservable(VideoComments::class.java)
            .compose(lifecycleProvider.bindUntilEvent(Lifecycle.Event.ON_STOP))
            .subscribe {
                    // The comment content is only read; nothing else is done with it here.
                    it.content
                }

    }
}
