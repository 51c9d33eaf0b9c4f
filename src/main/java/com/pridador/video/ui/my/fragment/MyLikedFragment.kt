/*
 * Shows the user's liked videos in a three-column grid that pages in through pull-up load-more,
 * with pull-down refresh disabled. initData wires the load-more listener, an RxBus subscription
 * and the error view's retry button, then requests the first page. loadList fills a "major" map
 * from pageIndex and the last loaded item, posts it as JSON to getMyLikes, and hands the result to
 * LikeListObserver on the main thread. While adapter is null each load starts at page 1; otherwise
 * each call advances pageIndex by one.
 */
package com.pridador.video.ui.my.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.base.bus.RxBus
import app.core.base.ui.BaseFragment
import common.core.net.RequestBody as JsonRequestBody
import common.core.net.ServiceLocator
import app.core.video.api.ApiService
import app.core.video.api.UserApi
import app.core.video.ui.my.list.LikeListObserver
import app.core.video.ui.widget.GridSpacingDecoration as GridItemDecoration
import app.core.video.ui.widget.LoadMoreFooter
import app.core.video.ui.widget.scroll.ScrollSupport
import com.google.gson.Gson
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.video.ui.my.adapter.MyListAdapter
import com.pridador.video.ui.other.PlayVideoActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.HashMap
import kotlinx.android.synthetic.main.fragment_my_liked.*

/**
 * 点赞类视频
 */
class MyLikedFragment : BaseFragment(), ScrollSupport.ScrollableChild {

    // Stays 0 until the first load; loadList then sets it to 1 while adapter is null, and
    // increments it otherwise.
    var pageIndex: Int = 0
    var adapter: MyListAdapter? = null
    var recyclerView: RecyclerView? = null
    private var disposable: Disposable? = null
    private val userToken by Preference("userToken", "", "userInfo")
    private val apiLazy = lazy { ServiceLocator.create(UserApi::class.java) }
    private val commonApiLazy = lazy { ServiceLocator.create(ApiService::class.java) }
    var pageSize = 15

    // One map is reused for every request; loadList clears it before refilling, so no keys carry
    // over from the previous page.
    private val majorMapLazy = lazy {
        HashMap<String, Any>()
    }

    fun getMajorMap(): HashMap<String, Any> {
        return majorMapLazy.value
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_liked, container, false)
        recyclerView = view.findViewById(R.id.rv_my_List)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gridLayoutManager = GridLayoutManager(this.requireContext(),3)
        recyclerView!!.layoutManager = gridLayoutManager
        // Only the pull-up footer is active; the empty onRefresh below means pulling down does
        // nothing.
        recyclerView!!.addItemDecoration(GridItemDecoration())
        sv_my_refresh.run {
            setEnableHeader(false)
            setFooter(LoadMoreFooter())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView();
        // Disposes the RxBus subscription made in initData so events stop reaching a destroyed
        // view.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun initData() {
        sv_my_refresh.setListener(
            object : SpringView.OnFreshListener {
                override fun onLoadmore() {
                    loadList()
                }

                override fun onRefresh() {
                }
            }
        )
        // The RxBus subscription is kept here so onDestroyView can dispose it. The list request
        // uses bindToLifecycle instead.
        disposable = RxBus.getInstance().toObservable(PlayVideoActivity.CollectKey::class.java)
            .subscribe {
                // Kind 1 restarts paging. For example, with an adapter present, pageIndex is set
                // to 0 and loadList raises it to 1, so the zero first-page cursor is sent.
                if (it.kind == 1) {
                    pageIndex = 0
                    loadList()
                } else {
                    // Other kinds remove the matching video by comparing uid, converted to Int,
                    // with videoId.
                    val id = it.uid.toInt()
                    val index = adapter?.let { it.mList.indexOfFirst { it.videoId == id } } ?: -1
                    if (index != -1 && adapter != null && index < adapter!!.mList.size) {
                        adapter!!.mList.removeAt(index)
                        adapter!!.notifyItemRemoved(index)
                        // Rebinds the items after the removed one. Removing index 2 from 10 items
                        // leaves 9, so positions 2 to 8 (7 items) are refreshed.
                        adapter!!.notifyItemRangeChanged(index, adapter!!.mList.size - index)
                    }
                    // Switches to the empty view once the last liked video is removed.
                    if (adapter?.mList?.isEmpty() == true) {
                        multi_state_view.setViewState(MultiStateView.ViewState.EMPTY)
                    }
                }
            }

        (multi_state_view
            .getView(MultiStateView.ViewState.ERROR)?.findViewById<RoundBackGround>(R.id.retry))?.setOnClickListener {
            // Shows loading and requests again; with an adapter present this advances pageIndex.
            multi_state_view.setViewState(MultiStateView.ViewState.LOADING)
            loadList()
        }
        loadList()

    }

    fun loadList() {
        getMajorMap().clear()
        if (adapter == null) {
            pageIndex = 1
        } else {
            pageIndex++
        }
        // The first page has no previous item, so all three cursor ids are sent as 0.
        if (pageIndex == 1) {
            //第一页 对应的id是空的
            getMajorMap()["videoId"] = 0
            getMajorMap()["collectType"] = 0
            getMajorMap()["collectId"] = 0
        } else if (adapter != null) {
            // Later pages use the last loaded item's ids as the cursor for the next page.
            val lastItem = adapter!!.mList[adapter!!.mList.size - 1]
            getMajorMap()["videoId"] = lastItem.videoId
            getMajorMap()["collectType"] = lastItem.collectType
            getMajorMap()["collectId"] = lastItem.collectId
        }
        getMajorMap()["pageIndex"] = pageIndex
        getMajorMap()["pageSize"] = pageSize
        // The request body wraps the paging parameters under "major"
        val params = HashMap<String, Any>()
        params["major"] = getMajorMap()
        val content = Gson().toJson(params)
        apiLazy.value.getMyLikes(
            userToken,
            JsonRequestBody(content, null)
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(LikeListObserver(this))

    }

    override fun getScrollableView(): View {
        // Gives ScrollSupport the grid; the non-null assertion needs onCreateView to have run.
        return recyclerView!!
    }

    companion object
}
