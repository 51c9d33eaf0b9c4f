/*
 * Shows one of two lists: recommended users in a vertical list, or videos from followed users in a
 * two-column grid, each inside its own pull-to-refresh container, with only one container visible
 * at a time. On start, initData picks the mode. With no stored token it loads recommendations.
 * With a token, refreshFollowState asks for one followed entry and shows the video grid if any
 * exists, or recommendations if not. Both lists page through the same request shape, a JSON body
 * {"major": {pageIndex, pageSize}} sent with the token. The page index and the server's total
 * count are kept in fields, and load-more compares them with the adapter size to decide when to
 * stop. Bus events for logout, new user info and follow changes made on the profile screen reset
 * paging and reload.
 */
package com.pridador.video.ui.focus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.http.HException
import com.pridador.video.R
import com.pridador.video.bean.FocusInfoData
import com.pridador.video.bean.FollowedData
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.RecUserData
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.customview.MeiShiPullHeader
import com.pridador.video.ui.focus.adapter.FocusInfoAdapter
import com.pridador.video.ui.focus.adapter.RecUserAdapter
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.my.activity.UserProfileActivity
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle

import app.core.common.util.statusbar.mode.StatusBarModeUtil
import app.core.common.util.statusbar.style.StatusBarStyleUtil
import app.core.base.ui.BaseFragment
import app.core.base.bus.RxBus
import common.core.net.RequestBody
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import app.core.feature.api.FocusApi
import app.core.video.api.UserApi
import app.core.feature.ui.widget.SpacingDecoration
import app.core.video.ui.widget.LoadMoreFooter as SpringFooter
import app.core.feature.ui.focus.ProductLoadConsumer
import app.core.feature.ui.focus.RecUserListener
import app.core.feature.ui.focus.RecUserLoadConsumer

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class FocusFragment : BaseFragment() {
    /**
     * Request map for recommended-user pages. It is cleared and refilled before every request so
     * keys from an earlier page cannot leak into the next body.
     */
    private val majorParams by lazy { hashMapOf<String, Any>() }
    /**
     * Used only by refreshFollowState. It always carries page 1 with size 1, so the same two keys
     * are simply overwritten and the map is never cleared.
     */
    private val majorFollowParams by lazy { hashMapOf<String, Any>() }
    /**
     * Request map for followed-video pages. It is cleared and refilled the same way as
     * majorParams.
     */
    private val majorInfoParams by lazy { hashMapOf<String, Any>() }

    private val apiService by lazy { ServiceLocator.create(FocusApi::class.java) }
    private val userApiService by lazy { ServiceLocator.create(UserApi::class.java) }
    /**
     * Read from the preference store named USER_INFO under the key USER_TOKEN, with an empty
     * default. The code treats an empty value as having no session.
     */
    private val userToken: String by Preference(USER_TOKEN, "", USER_INFO)
    /**
     * Raw JSON of the stored user. It is parsed in onViewCreated, and only when a token exists.
     */
    private val userInfoJson: String by Preference(USER_INFO, "", USER_INFO)

    private var userInfo: UserInfo? = null

    private var recUserAdapter: RecUserAdapter? = null
    private var focusInfoAdapter: FocusInfoAdapter? = null
    private var userInfoDisposable: Disposable? = null
    private var logoutDisposable: Disposable? = null
    private var profileDisposable: Disposable? = null

    /**
     * Page size for both lists. It also works as a threshold: a total of 20 or less fits on the
     * first page, so the load-more footer is turned off.
     */
    private val pageSize = 20
    // The current view's lifecycle, so an answer that comes after its view is gone is dropped.
    private val lifecycleProvider get() = AndroidLifecycle.createLifecycleProvider(viewLifecycleOwner)

    /**
     * Last page requested for recommendations. A reset to 0 followed by a pre-increment sends page
     * 1, and each load-more pre-increments again, so the second request sends 2.
     */
    private var userPageIndex = 0
    /**
     * Total count from the last recommendation response. While it is 0, load-more never requests
     * and only closes the footer.
     */
    private var userTotalCount = 0
    /**
     * Last page requested for followed videos. It is counted the same way as userPageIndex.
     */
    private var productPageIndex = 0
    private var initialized = false

    /**
     * Total from the last followed-video response (data.number). Load-more stops once the adapter
     * holds this many videos.
     */
    private var productTotalCount = 0
    /**
     * Which mode was requested last. The error page's retry button repeats that mode.
     */
    private var showingRecommend = true
    /**
     * When true, the next resume or pull on the recommendation list loads the followed grid
     * instead. The flag is cleared before that load, and also whenever a follow-change event
     * arrives.
     */
    private var needsRefresh = false

    /**
     * Inflates the layout without attaching it, because the fragment manager adds the returned
     * view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.cylara.app.R.layout.fragment_focus, container, false)
    }

    /**
     * The bus subscriptions are made in initData, which runs once for each view, so they are
     * released with the view. The adapters belong to the view's lists, so the next view makes its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recUserAdapter = null
        focusInfoAdapter = null
        userInfoDisposable?.let {
            RxBus.getInstance().unregister(it)
        }
        logoutDisposable?.let {
            RxBus.getInstance().unregister(it)
        }
        profileDisposable?.let {
            RxBus.getInstance().unregister(it)
        }
    }


    override fun onResume() {
        super.onResume()
        // Status bar mode and style are applied on each resume, so they are set again whenever
        // this fragment comes back to the front.
        StatusBarModeUtil.setStatusBarMode(requireActivity(), true)
        StatusBarStyleUtil.applyStyle(requireActivity())
        // initialized is set in initData. Without this guard, a resume before that point
        // would start a second load alongside the first one.
        if (initialized && needsRefresh) {
            needsRefresh = false
            showFollowedList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // The user list is a vertical linear list. Change animations are off so items that only
        // change state do not cross-fade. The cast expects the list's item animator to be a
        // SimpleItemAnimator.
        requireView().findViewById<RecyclerView>(R.id.rv_user_list).let {
            it.layoutManager = layoutManager
            (it.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }

        // Both containers get a pull header and a load-more footer. Later code finds each footer
        // by its class to enable or disable it.
        requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
            header = MeiShiPullHeader(requireContext())
            footer = SpringFooter()
        }
        requireView().findViewById<SpringView>(R.id.spring_focus_product).apply {
            header = MeiShiPullHeader(requireContext())
            footer = SpringFooter()
        }

        requireView().findViewById<RecyclerView>(R.id.rv_focus_product).apply {
            addItemDecoration(SpacingDecoration())
            // Followed videos are laid out in two staggered columns.
            this.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        }

        // The stored user JSON is parsed only when a token is present.
        if (userToken.isNotEmpty()) {
            userInfo = Gson().fromJson<UserInfo>(
                userInfoJson, object :
                    TypeToken<UserInfo>() {}.type
            )
        }
        // The retry button on the error page switches to the loading state and then repeats
        // whichever mode was requested last.
        requireView().findViewById<MultiStateView>(R.id.msv_focus).getView(MultiStateView.ViewState.ERROR)?.apply {
            findViewById<RoundBackGround>(com.cylara.app.R.id.retry)?.setOnClickListener {
                requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                    MultiStateView.ViewState.LOADING
                if (showingRecommend) {
                    userPageIndex = 0
                    showRecommendList()
                } else {
                    showFollowedList()
                }
            }
        }
    }

    override fun initData() {
        // Marks that the listeners and bus subscriptions exist, which onResume checks before
        // loading anything.
        initialized = true
        // Listener for the recommendation container.
        requireView().findViewById<SpringView>(R.id.sv_focus_refresh).setListener(object : SpringView.OnFreshListener {
            override fun onRefresh() {
                if (needsRefresh) {
                    needsRefresh = false
                    showFollowedList()
                } else {
                    userPageIndex = 0
                    showRecommendList()
                }
            }

            // Loads the next recommendation page. If no adapter exists yet, nothing happens.
            override fun onLoadmore() {
                recUserAdapter?.let { adapter ->
                    if (userTotalCount > 0 && adapter.items.size < userTotalCount) {
                        majorParams.clear()
                        majorParams["pageIndex"] = ++userPageIndex
                        majorParams["pageSize"] = pageSize
                        val body = hashMapOf<String, Any>()
                        body["major"] = majorParams
                        val param = RequestBody(Gson().toJson(body), null)
                        // The result is handed to RecUserLoadConsumer with this fragment. The
                        // request is bound until the view's ON_DESTROY.
                        apiService.getRecommendUsers(userToken, param)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(lifecycleProvider.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                            .subscribe(RecUserLoadConsumer(this@FocusFragment))
                    } else {
                        // Everything is already loaded, so the spinner is stopped and the footer
                        // disabled, which keeps further pulls from asking again.
                        requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                            onFinishFreshAndLoad()
                            getFooter(SpringFooter::class.java).enabled = false
                        }
                    }
                }
            }
        })
        // Listener for the followed-video container.
        requireView().findViewById<SpringView>(R.id.spring_focus_product).setListener(object : SpringView.OnFreshListener {
            override fun onRefresh() {
                // showFollowedList resets the index as well, so a pull always reloads from page 1.
                productPageIndex = 0
                showFollowedList()
            }

            override fun onLoadmore() {
                focusInfoAdapter?.let { adapter ->
                    if (adapter.videos.size < productTotalCount) {
                        majorInfoParams.clear()
                        majorInfoParams["pageIndex"] = ++productPageIndex
                        majorInfoParams["pageSize"] = pageSize
                        val body = hashMapOf<String, Any>()
                        body["major"] = majorInfoParams
                        val param = RequestBody(Gson().toJson(body), null)
                        // The next page goes to ProductLoadConsumer with this fragment.
                        apiService.getFocusProducts(userToken, param).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(bindToLifecycle()).subscribe(ProductLoadConsumer(this@FocusFragment))
                    } else {
                        requireView().findViewById<SpringView>(R.id.spring_focus_product).apply {
                            onFinishFreshAndLoad()
                            getFooter(SpringFooter::class.java).enabled = false
                        }
                    }
                }
            }

        })
        // On logout the recommendation footer is re-enabled, because an earlier full list may have
        // turned it off. The user is cleared and recommendations reload from page 1.
        logoutDisposable = RxBus.getInstance().toObservable(
            LogoutUser::class.java
        ).subscribe {
            requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                getFooter(SpringFooter::class.java).enabled = true
            }
            userInfo = null
            userPageIndex = 0
            showRecommendList()
        }
        // A new UserInfo on the bus resets both page indexes. refreshFollowState then decides
        // which mode to show for this user.
        userInfoDisposable = RxBus.getInstance().toObservable(
            UserInfo::class.java
        ).subscribe {
            requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                getFooter(SpringFooter::class.java).enabled = true
            }
            userInfo = it
            userPageIndex = 0
            productPageIndex = 0
            refreshFollowState()
        }
        // Follow changes from the profile screen first update the matching recommended items in
        // place.
        profileDisposable = RxBus.getInstance().toObservable(
            UserProfileActivity.CollectParams::class.java
        ).subscribe {
            needsRefresh = false
            recUserAdapter?.let { adapter ->
                val collected = it.collectType
                val collectId = it.collectId
                // Items are matched by collectId, and notifyDataSetChanged runs once for each
                // matching item.
                adapter.items.forEach { item ->
                    if (item.collectId == collectId) {
                        item.isCollected = collected
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            // A collectType of 0 goes through refreshFollowState, which falls back to
            // recommendations if the followed list is now empty. Any other value reloads the
            // followed grid directly.
            if (it.collectType == 0) {
                refreshFollowState()
            } else {
                showFollowedList()
            }
        }
        // For a non-null String, isNullOrEmpty is the same as an empty check, so with no token the
        // follow check is skipped.
        if (userToken.isNullOrEmpty()) {
            showRecommendList()
        } else {
            refreshFollowState()
        }
    }

    /**
     * Requests a single item just to learn whether anyone is followed. An error shows the error
     * page. On null data the current screen is left unchanged.
     */
    private fun refreshFollowState() {
        // A page size of 1 is enough, because only whether the list is empty matters here.
        majorFollowParams["pageIndex"] = 1
        majorFollowParams["pageSize"] = 1
        val body = hashMapOf<String, Any>()
        body["major"] = majorFollowParams
        val param = RequestBody(Gson().toJson(body), null)
        userApiService.getFollowed(userToken, param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object :
                ResultCallback<FollowedData>() {
                override fun onError(e: HException) {
                    requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState = MultiStateView.ViewState.ERROR
                }

                // A non-empty list means at least one user is followed, so the followed grid is
                // shown. An empty list falls back to recommendations.
                override fun onSuccess(data: FollowedData?) {
                    if (data != null) {
                        if (data.list.isNotEmpty()) {
                            showFollowedList()
                        } else {
                            showRecommendList()
                        }
                    }
                }
            })
    }

    private fun showFollowedList() {
        // 空态文案调整
        requireView().findViewById<TextView>(R.id.tv_focus_title).text =
            "我的关注"
        // The empty-state title and image are set for the followed mode before the request, so an
        // empty result shows them at once.
        val stateView = requireView().findViewById<MultiStateView>(R.id.msv_focus)
        stateView.getView(MultiStateView.ViewState.EMPTY)?.findViewById<TextView>(com.cylara.app.R.id.empty_title)?.text =
            "您关注的人还没有发布任何视频"
        stateView.getView(MultiStateView.ViewState.EMPTY)?.findViewById<ImageView>(com.cylara.app.R.id.empty_img)
            ?.setImageResource(com.cylara.app.R.drawable.img_msg_empty)
        // The followed grid's footer is re-enabled, because a previous list may have reached its
        // end and turned it off.
        requireView().findViewById<SpringView>(R.id.spring_focus_product).apply {
            getFooter(SpringFooter::class.java).enabled = true
        }
        // The mode is recorded before the request so that a retry after an error repeats this
        // mode.
        showingRecommend = false
        // The reset to 0 followed by the pre-increment sends page 1.
        productPageIndex = 0
        majorInfoParams.clear()
        majorInfoParams["pageIndex"] = ++productPageIndex
        majorInfoParams["pageSize"] = pageSize
        val body = hashMapOf<String, Any>()
        body["major"] = majorInfoParams
        val param = RequestBody(Gson().toJson(body), null)
        apiService.getFocusProducts(userToken, param).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle()).subscribe(object :
                ResultCallback<FocusInfoData>() {

                // The spinners in both containers are stopped, because this load can start from a
                // pull in either one.
                override fun onError(e: HException) {
                    requireView().findViewById<SpringView>(R.id.spring_focus_product).onFinishFreshAndLoad()
                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).onFinishFreshAndLoad()
                    productPageIndex = 0
                    requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState = MultiStateView.ViewState.ERROR
                }

                override fun onSuccess(data: FocusInfoData?) {
                    // A successful load posts a RefreshEvent to the bus. The post is skipped when
                    // the bus reports no observers.
                    if (RxBus.getInstance().hasObservers()) {
                        RxBus.getInstance().post(MainActivity.RefreshEvent())
                    }
                    requireView().findViewById<SpringView>(R.id.spring_focus_product).onFinishFreshAndLoad()
                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).onFinishFreshAndLoad()
                    // The recommendation container is hidden and the video grid shown, which
                    // switches the visible mode only after the data has arrived.
                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                        visibility = View.INVISIBLE
                    }
                    requireView().findViewById<SpringView>(R.id.spring_focus_product).apply {
                        visibility = View.VISIBLE
                    }
                    if (data != null) {
                        // The total is kept for the load-more check above.
                        productTotalCount = data.number.toInt()
                        // Empty versus content is decided from this first page alone.
                        if (data.list.isEmpty()) {
                            requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                                MultiStateView.ViewState.EMPTY
                        } else {
                            requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                                MultiStateView.ViewState.CONTENT
                        }
                        // The adapter is created once for each view. Later first-page loads replace
                        // its contents in place, so scroll state and the RecyclerView binding survive.
                        val adapter = focusInfoAdapter
                        if (adapter == null) {
                            focusInfoAdapter = FocusInfoAdapter(requireContext(), data.list)
                            requireView().findViewById<RecyclerView>(R.id.rv_focus_product).apply {
                                this.adapter = focusInfoAdapter
                            }
                        } else {
                            adapter.videos.clear()
                            adapter.videos.addAll(data.list)
                            adapter.notifyDataSetChanged()
                        }
                    }
                }

            })
    }

    /**
     * Puts back the recommendation title and the empty text, then requests page 1 of recommended
     * users.
     */
    private fun showRecommendList() {
        // 空态文案恢复
        requireView().findViewById<TextView>(R.id.tv_focus_title).text =
            "大家都在关注"
        requireView().findViewById<MultiStateView>(R.id.msv_focus)
            .getView(MultiStateView.ViewState.EMPTY)?.findViewById<TextView>(com.cylara.app.R.id.empty_title)?.text =
            "暂无相关数据"
        // The footer is re-enabled, because a previous full list or logout may have left it
        // disabled.
        requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
            getFooter(SpringFooter::class.java).enabled = true
        }
        showingRecommend = true
        userPageIndex = 0
        majorParams.clear()
        majorParams["pageIndex"] = ++userPageIndex
        majorParams["pageSize"] = pageSize
        val body = hashMapOf<String, Any>()
        body["major"] = majorParams
        val param =
            RequestBody(Gson().toJson(body), null)
        apiService.getRecommendUsers(userToken, param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(lifecycleProvider.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object :
                ResultCallback<RecUserData>() {
                // On failure the error page is shown and paging restarts at page 1 for the next
                // try.
                override fun onError(e: HException) {
                    requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                        MultiStateView.ViewState.ERROR
                    userPageIndex = 0
                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).onFinishFreshAndLoad()
                }

                override fun onSuccess(data: RecUserData?) {
                    // The visibility swap is the reverse of showFollowedList: the recommendation
                    // container is shown and the grid hidden.
                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).onFinishFreshAndLoad()
                    requireView().findViewById<SpringView>(R.id.spring_focus_product).apply {
                        visibility = View.INVISIBLE
                    }
                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                        visibility = View.VISIBLE
                    }
                    // Unlike refreshFollowState, a null result here is treated as an error.
                    if (data == null) {
                        requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                            MultiStateView.ViewState.ERROR
                        userPageIndex = 0
                    } else {
                        val users = data.list
                        userTotalCount = data.count
                        // The first response for this view creates the adapter and binds it to the
                        // list.
                        if (recUserAdapter == null) {
                            if (users.isEmpty()) {
                                requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                                    MultiStateView.ViewState.EMPTY
                            } else {
                                requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                                    MultiStateView.ViewState.CONTENT
                            }
                            recUserAdapter = RecUserAdapter(requireContext(), users)
                            // The listener gets a lambda that looks up the user list through
                            // view?, so it yields null once the view is gone instead of throwing.
                            recUserAdapter?.listener = RecUserListener(this@FocusFragment) { view?.findViewById(R.id.rv_user_list) }
                            requireView().findViewById<RecyclerView>(R.id.rv_user_list).apply {
                                adapter = recUserAdapter
                            }
                            // For example, a count of 15 is within one page of 20, so load-more is
                            // turned off. A count of 21 keeps it on for page 2.
                            if (userTotalCount <= pageSize) {
                                requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                                    getFooter(SpringFooter::class.java).enabled = false
                                }
                            }
                        } else {
                            // Later first-page loads replace the items in the existing adapter and
                            // scroll back to the top.
                            recUserAdapter!!.items.clear()
                            recUserAdapter!!.items.addAll(users)
                            recUserAdapter!!.notifyDataSetChanged()
                            // An empty reload shows the empty page and disables load-more, since
                            // there is nothing to extend.
                            if (users.isEmpty()) {
                                requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                                    MultiStateView.ViewState.EMPTY
                                requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                                    getFooter(SpringFooter::class.java).enabled = false
                                }
                            } else {
                                if (userTotalCount <= pageSize) {
                                    requireView().findViewById<SpringView>(R.id.sv_focus_refresh).apply {
                                        getFooter(SpringFooter::class.java).enabled = false
                                    }
                                }
                                requireView().findViewById<RecyclerView>(R.id.rv_user_list)?.scrollToPosition(
                                    0)
                                requireView().findViewById<MultiStateView>(R.id.msv_focus).viewState =
                                    MultiStateView.ViewState.CONTENT
                            }
                        }
                    }
                }
            })
    }

    /**
     * USER_INFO serves both as the preference store name and as the key of the stored user JSON.
     */
    companion object {
        private const val USER_TOKEN = "userToken"
        private const val USER_INFO = "userInfo"
    }
}
