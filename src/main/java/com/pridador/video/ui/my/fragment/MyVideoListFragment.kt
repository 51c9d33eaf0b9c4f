/*
 * Shows a three-column grid of videos from a source chosen by fragment arguments. If "author_tag"
 * is set, the source is a collection's videos. If "other" is set, it is another user's productions
 * or likes. Otherwise it is the signed-in user's own productions or likes, fetched with the stored
 * token. loadData picks the source, moves the shared page counter and fills the shared major map,
 * which is sent as the "major" object of a Gson-serialized request body. Responses return on the
 * main thread, bound to the lifecycle, into bindProductions or bindLikeList, which set the view
 * state, fill or extend the adapter and stop load-more at the end of the data.
 */
package com.pridador.video.ui.my.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.cylara.app.R as AppR
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.video.bean.LikeList
import com.pridador.video.bean.MyProduction
import com.pridador.video.bean.MyProductionList
import com.pridador.video.ui.customview.MeiShiPullHeader
import com.pridador.video.ui.my.adapter.MyListAdapter
import com.pridador.video.ui.my.adapter.MyProductAdapter

import app.core.base.ui.BaseFragment
import common.core.net.RequestBody
import common.core.net.ServiceLocator
import app.core.video.api.UserApi
import app.core.video.ui.widget.GridSpacingDecoration
import app.core.video.ui.widget.LoadMoreFooter

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_my_video_list.*

class MyVideoListFragment : BaseFragment() {

    // Page counter shared by every source and both bind methods. A full reload sets it to 0 so
    // that loadData lands on 1, and the bind methods treat page 1 as a fresh list.
    var page = 0
    private var productAdapter: MyProductAdapter? = null
    private var likeAdapter: MyListAdapter? = null
    // Read and written through the Preference delegate in the "userInfo" store, defaulting to an
    // empty string. An empty token stops onResume from reloading.
    private var userToken: String by Preference("userToken", "", "userInfo")
    // Defaults to -1 when nothing is stored. It is sent as auid for the user's own productions.
    private var userAuid: Long by Preference("userAuid", -1L, "userInfo")
    // Built on first use through ServiceLocator.
    private val api: UserApi by lazy { ServiceLocator.create(UserApi::class.java) }
    // Sent as pageSize in paging requests. It is also the threshold for ending paging: a first
    // page with fewer items, for example 12 of 30, turns load-more off.
    var pageSize = 30

    // One map is reused for every request body. Collection requests and video actions clear it
    // first, while the other branches overwrite only the keys they set.
    private val major: HashMap<String, Any?> by lazy { hashMapOf<String,Any?>() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(AppR.layout.fragment_my_video_list, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        // Reloads only in the user's own mode (neither "author_tag" nor "other" set), and only
        // when needReload is true and a token exists. Setting page to 0 restarts at page 1: with
        // an adapter, loadData's increment turns 0 into 1, and without one it sets 1 directly.
        if (arguments?.getBoolean("author_tag", false) != true) {
            if (!(arguments?.getBoolean("other") == true)) {
                if (needReload && userToken.isNotEmpty()) {
                    page = 0
                    loadData()
                }
            }
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Three columns with spacing. The item animator is removed, so list updates appear without
        // animation.
        rv_my_List.apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            addItemDecoration(GridSpacingDecoration())
            itemAnimator = null
        }
        sv_my_refresh.apply {
            // The pull-down header starts off and is switched on only in loadData's
            // own-productions branch. The footer drives load-more.
            setEnableHeader(false)
            setFooter(LoadMoreFooter())
        }
    }

    // Wires up refresh and load-more, the retry button on the error view, and then makes the first
    // loadData call.
    override fun initData() {
        sv_my_refresh.apply {
            setListener(object : SpringView.OnFreshListener {
                override fun onRefresh() {
                    // A refresh always reloads the user's own productions from page 1 into the
                    // current adapter, as loadData's own "作品" branch does, and turns load-more
                    // back on. The header that triggers this is enabled only in that branch.
                    page = 1
                    sv_my_refresh.getFooter(LoadMoreFooter::class.java).enabled = true
                    // The response arrives with page at 1, so bindProductions replaces the
                    // adapter's items rather than appending.
                    major["auid"] = userAuid
                    major["pageIndex"] = page
                    major["pageSize"] = pageSize
                    api.getMyProductions(
                        userToken,
                        RequestBody(Gson().toJson(hashMapOf("major" to major)), null)
                    ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe({
                            bindProductions(it, true)
                        }, {
                            bindProductions(null, true)
                        })
                }

                // Load-more goes through loadData, whose page increment and cursor choose the next
                // page for the current source.
                override fun onLoadmore() {
                    loadData()
                }
            })
        }
        multi_state_view
            .getView(MultiStateView.ViewState.ERROR)?.findViewById<RoundBackGround>(AppR.id.retry)
            ?.setOnClickListener{
                // Retry shows the loading state and runs loadData again from page 1, as onResume
                // does.
                multi_state_view.setViewState(MultiStateView.ViewState.LOADING)
                page = 0
                loadData()
            }
        loadData()
    }

    // Checks "author_tag" first, then "other", then falls back to the user's own mode. In the last
    // two, the "type" argument picks productions ("作品") or likes ("赞过"), and any other type value
    // sends no request.
    private fun loadData() {
        val type = arguments?.get("type")
        // Collection mode clears the map so that only collection keys are sent. Its page number
        // follows the list's content rather than whether an adapter exists.
        if (arguments?.getBoolean("author_tag", false) == true) {
            //作者页拉取数据
            major.clear()
            if (productAdapter?.mList.isNullOrEmpty()) {
                page = 1
            } else {
                // page advances before the request is sent; a failed request steps it back.
                page++
            }
            when (page) {
                1 -> major["videoId"] = 0
                else -> {
                    productAdapter?.let {
                        // Paging here is by cursor. Page 2 onward sends the videoId of the last
                        // item already shown, and page 1 sends 0. An emptied list starts again at
                        // page 1, so the list holds at least one item here.
                        major["videoId"] = it.mList[it.mList.size - 1].videoId
                    }
                }
            }
            major["pageIndex"] = page
            major["pageSize"] = pageSize
            // Bundle getters return 0 for a missing key, and the ?: fallback covers arguments
            // being absent.
            major["collectId"] = arguments?.getLong("collectId") ?: 0L
            major["collectType"] = arguments?.getInt("collectType") ?: 0
            // Collection results go through bindProductions in the same way as productions.
            api.getCollectionVideos(RequestBody(Gson().toJson(hashMapOf("major" to major)), null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe({
                    bindProductions(it, true)
                }, {
                    bindProductions(null, true)
                })
        } else if (arguments?.getBoolean("other") == true) {
            when (type) {
                "作品" -> {
                    // For another user's productions, page starts at 1 when no adapter exists yet
                    // and advances otherwise.
                    if (productAdapter == null) {
                        page = 1
                    } else {
                        page++
                    }
                    // auid comes from arguments and names whose productions are fetched.
                    major["auid"] = arguments?.getLong("auid") ?: 0L
                    major["pageIndex"] = page
                    major["pageSize"] = pageSize
                    api.getUserProductions(RequestBody(Gson().toJson(hashMapOf("major" to major)), null))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe({
                            bindProductions(it, true)
                        }, {
                            bindProductions(null, true)
                        })
                }
                "赞过" -> {
                    if (likeAdapter == null) {
                        page = 1
                    } else {
                        page++
                    }
                    major["pageIndex"] = page
                    major["pageSize"] = pageSize
                    val uid = arguments?.getLong("uid") ?: 0L
                    // Likes page by cursor. Page 1 sends zeros for videoId, collectType and
                    // collectId, and later pages send those three fields of the last like shown.
                    // For example, page 3 after two full pages of 30 sends the 60th item's values.
                    when (page) {
                        1 -> {
                            major["videoId"] = 0
                            major["collectType"] = 0
                            major["collectId"] = 0
                        }
                        else -> {
                            likeAdapter?.let {
                                val last = it.mList[it.mList.size - 1]
                                major["videoId"] = last.videoId
                                major["collectType"] = last.collectType
                                major["collectId"] = last.collectId
                            }
                        }
                    }

                    // uid from arguments names whose likes are fetched. An error reaches
                    // bindLikeList as null, which shows ERROR on page 1 or steps the page back
                    // otherwise.
                    api.getUserLikes(uid, RequestBody(Gson().toJson(hashMapOf("major" to major)), null))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .safeSubscribe(object : Observer<LikeList> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(t: LikeList) {
                                bindLikeList(t)
                            }

                            override fun onError(e: Throwable) {
                                bindLikeList(null)
                            }

                            override fun onComplete() {
                            }
                        })
                }
            }
        } else {
            when (type) {
                "作品" -> {
                    // Only this branch turns on the pull-down header, whose onRefresh reloads
                    // these productions from page 1.
                    sv_my_refresh.apply {
                        setEnableHeader(true)
                        setHeader(MeiShiPullHeader(requireContext()))
                    }
                    if (productAdapter == null) {
                        page = 1
                    } else {
                        page++
                    }
                    major["auid"] = userAuid
                    major["pageIndex"] = page
                    major["pageSize"] = pageSize
                    // The stored token goes with the request, and the stored auid names the user.
                    api.getMyProductions(
                        userToken,
                        RequestBody(Gson().toJson(hashMapOf("major" to major)), null)
                    ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe({
                            bindProductions(it, true)
                        }, {
                            bindProductions(null, true)
                        })
                }
                "赞过" -> {
                    if (likeAdapter == null) {
                        page = 1
                    } else {
                        page++
                    }
                    // Own likes send only pageIndex and pageSize, with no cursor keys set here.
                    major["pageIndex"] = page
                    major["pageSize"] = pageSize

                    api.getMyLikes(userToken, RequestBody(Gson().toJson(hashMapOf("major" to major)), null))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle()).safeSubscribe(object : Observer<LikeList> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(t: LikeList) {
                                bindLikeList(t)
                            }

                            override fun onError(e: Throwable) {
                                bindLikeList(null)
                            }

                            override fun onComplete() {
                            }
                        })
                }
            }
        }
    }

    // Handles every likes response or failure. Finishing the spring view first ends any refresh or
    // load-more indicator, whatever the outcome.
    private fun bindLikeList(likes: LikeList?) {
        sv_my_refresh.onFinishFreshAndLoad()
        if (likes == null) {
            if (this.page == 1) {
                multi_state_view.setViewState(MultiStateView.ViewState.ERROR)
            } else {
                // The failed page is asked for again on the next load-more.
                page--
            }
        } else {
            if (this.page == 1) {
                if (likes.likeList.isEmpty()) {
                    multi_state_view.setViewState(MultiStateView.ViewState.EMPTY)
                } else {
                    multi_state_view.setViewState(MultiStateView.ViewState.CONTENT)
                }
                // The adapter is created and attached once. Later first pages, from a reload,
                // replace its items instead.
                if (likeAdapter == null) {
                    likeAdapter = MyListAdapter(requireContext(), likes.likeList)
                    rv_my_List.adapter = likeAdapter
                } else {
                    likeAdapter?.setItems(likes.likeList)
                }

                if (likes.likeList.size < pageSize) {
                    sv_my_refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                }
            } else {
                // On later pages only an empty result ends paging. A short non-empty page is still
                // appended, so one more request is needed to reach the end.
                if (likes.likeList.isNotEmpty()) {
                    likeAdapter?.appendItems(likes.likeList)
                } else {
                    sv_my_refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                }
            }
        }

    }

    // Binds productions from any source. isOther chooses between a reused adapter that carries the
    // edit listener and a fresh adapter for each first page.
    private fun bindProductions(production: MyProduction?, isOther: Boolean) {
        sv_my_refresh.onFinishFreshAndLoad()
        if (production == null) {
            if (this.page == 1) {
                multi_state_view.setViewState(MultiStateView.ViewState.ERROR)
            } else {
                // The failed page is asked for again on the next load-more.
                page--
            }

        } else {
            if (this.page == 1) {
                if (production.list.isEmpty()) {
                    multi_state_view.setViewState(MultiStateView.ViewState.EMPTY)
                } else {
                    multi_state_view.setViewState(MultiStateView.ViewState.CONTENT)
                }
                // This adapter gets uid and collectType from arguments, 0 when absent, plus a
                // listener for unfavorite, unpublish and delete.
                if (isOther) {
                    if (productAdapter == null) {
                        productAdapter =
                            MyProductAdapter(requireContext(), production.list, arguments?.getLong("uid") ?: 0L,
                                arguments?.getInt("collectType") ?: 0, isOther).apply {
                                listener = object : MyProductAdapter.Listener {
                                    override fun onCancelFavoriteClick(
                                        video: MyProductionList,
                                        productType: Int
                                    ) {
                                        // productType 0 unfavorites through cancelFavorite with
                                        // only videoId. Any other type goes through
                                        // updateVideoStatus with action 2.
                                        when (productType) {
                                            0 -> {
                                                major.clear()
                                                major["videoId"] = video.videoId
                                                api.cancelFavorite(RequestBody(Gson().toJson(hashMapOf("major" to major)), null))
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .compose(bindToLifecycle())
                                                    .subscribe({
                                                        // Only a non-negative retCode removes the video, and
                                                        // notifyDataSetChanged then rebinds the whole grid.
                                                        // Errors are ignored, so the item stays shown.
                                                        if (it.retCode >= 0) {
                                                            productAdapter?.mList?.remove(video)
                                                            productAdapter?.notifyDataSetChanged()
                                                        }
                                                    }, {})
                                            }
                                            else -> {
                                                sendVideoAction(video, productType, 2)
                                            }
                                        }
                                    }

                                    override fun onCancelPublishClick(video: MyProductionList) {
                                        // Unpublish sends action 3. productType 0 here only
                                        // selects a removal branch, and both removal branches act
                                        // the same.
                                        sendVideoAction(video, 0, 3)
                                    }

                                    override fun onDeleteClick(video: MyProductionList) {
                                        // Delete sends action 2, the same action that an
                                        // unfavorite with a non-zero productType sends.
                                        sendVideoAction(video, 1, 2)
                                    }
                                }
                            }
                        rv_my_List.adapter = productAdapter
                    } else {
                        productAdapter?.setItems(production.list)
                    }
                } else {
                    // Here a new adapter is built for every first page. collectType 2 passes
                    // collectId and that type, and any other value passes uid and type 1.
                    when {
                        arguments?.getInt("collectType") == 2 -> productAdapter =
                            MyProductAdapter(requireContext(), production.list, arguments?.getLong("collectId") ?: 0L,
                                arguments?.getInt("collectType") ?: 1, isOther)
                        else -> productAdapter = MyProductAdapter(
                            requireContext(),
                            production.list,
                            arguments?.getLong("uid") ?: 0L,
                            1,
                            isOther
                        )
                    }

                    rv_my_List.adapter = productAdapter
                }

                // A short first page means there is nothing more to load, so the footer is
                // disabled.
                if (production.list.size < pageSize) {
                    sv_my_refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                }
            } else {
                if (production.list.isNotEmpty()) {
                    productAdapter?.appendItems(production.list)
                } else {
                    sv_my_refresh.getFooter(LoadMoreFooter::class.java).enabled = false
                }
            }
        }
    }

    // Clears the shared map so the request carries only videoId and action, and the stored token
    // is passed alongside it.
    private fun sendVideoAction(video: MyProductionList, productType: Int, action: Int) {
        // "action" selects the status change the server applies to the video
        major.clear()
        major["videoId"] = video.videoId
        major["action"] = action
        api.updateVideoStatus(
            userToken,
            RequestBody(Gson().toJson(hashMapOf("major" to major)), null)
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe({
                // A non-negative retCode counts as success, and only then is the video removed
                // from the local list, which a failed request leaves as it is. Both productType
                // branches remove it the same way.
                if (it.retCode >= 0) {
                    when (productType) {
                        0 -> productAdapter?.mList?.remove(video)
                        else -> productAdapter?.mList?.remove(
                            video
                        )
                    }
                    // Rebinds the whole grid after the removal, since no item position is tracked.
                    productAdapter?.notifyDataSetChanged()
                }
            }, {})
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
