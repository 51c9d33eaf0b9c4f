/*
 * Shows one channel tab's videos in a two-column staggered grid with pull-to-refresh and
 * load-more. Pages come from MainApi.getTabVideos by the id and type given to newInstance.
 * loadPage sends the page number and size under "major" with the user token. Its callback replaces
 * the list and sets the empty or content state for page 1, and appends later pages. pageIndex
 * moves only on success, so a failed load-more asks for the same next page again.
 */
package com.pridador.video.ui.main.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.core.base.ui.BaseFragment
import app.core.video.ui.widget.LoadMoreFooter
import app.shared.video.api.MainApi
import com.cylara.app.R
import com.kennyc.view.MultiStateView
import com.liaoinstan.springview.widget.SpringView
import com.pridador.baselib.util.Preference
import com.pridador.baselib.view.RoundBackGround
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.MainTabData
import com.pridador.video.ui.customview.MeiShiPullHeader
import com.pridador.video.ui.main.adapter.IndexTabAdapter
import com.pridador.video.ui.other.PlayVideoActivity
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_index_tab.*

/** One top tab's video grid. */
class IndexTabFragment : BaseFragment() {

    private val api by lazy { ServiceLocator.create(MainApi::class.java) }
    // Delegates to Preference; this token goes with every page request.
    private val mUserToken: String by Preference("userToken", "", "userInfo")
    private var adapter: IndexTabAdapter? = null
    // Last page loaded successfully; it starts at 1 and changes only in onSuccess.
    private var pageIndex = 1
    // Also the full-page mark: a response of 19 items or fewer turns load-more off until a full
    // page 1 arrives.
    private val pageSize = 20

    companion object {
        /**
         * id is sent as channelId and type as type. Both are read again on each load and tap, so a
         * fragment made without these arguments throws.
         */
        fun newInstance(id: Int, type: Int): Fragment {
            val fragment = IndexTabFragment()
            fragment.arguments = Bundle().apply {
                putInt("id", id)
                putInt("type", type)
            }
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_index_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = IndexTabAdapter(requireContext(), ArrayList(), 2).also {
            // The player walks this tab's list from the tapped video on.
            it.listener = { item ->
                startActivity(Intent(requireContext(), PlayVideoActivity::class.java).putExtra("videoId", item.videoId)
                    .putExtra("channelId", requireArguments().getInt("id")).putExtra("sort", requireArguments().getInt("type")))
            }
        }
        rv_index_tab.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rv_index_tab.adapter = adapter
        sv_index_tab.header = MeiShiPullHeader(requireContext())
        sv_index_tab.footer = LoadMoreFooter()
        sv_index_tab.setListener(object : SpringView.OnFreshListener {
            override fun onRefresh() {
                // Refresh always restarts from page 1 and replaces the whole list.
                loadPage(1)
            }

            override fun onLoadmore() {
                // The footer only shows "no more"; after the last page nothing is asked for.
                if (sv_index_tab.getFooter(LoadMoreFooter::class.java).enabled) {
                    loadPage(pageIndex + 1)
                } else {
                    sv_index_tab.onFinishFreshAndLoad()
                }
            }
        })
        // The ?. calls leave the retry button unwired when the error view or its retry view is
        // absent.
        msv_index_tab.getView(MultiStateView.ViewState.ERROR)?.findViewById<RoundBackGround>(R.id.retry)
            ?.setOnClickListener {
                // Switches to loading first, so the error view gives way while page 1 is fetched
                // again.
                msv_index_tab.viewState = MultiStateView.ViewState.LOADING
                loadPage(1)
            }
    }

    // Shows the loading state and fetches page 1.
    override fun initData() {
        msv_index_tab.viewState = MultiStateView.ViewState.LOADING
        loadPage(1)
    }

    private fun loadPage(page: Int) {
        // For example, the second load-more on channel 5, type 1 sends channelId 5, type 1,
        // pageIndex 3, pageSize 20.
        val major = hashMapOf<String, Any>(
            "channelId" to requireArguments().getInt("id"),
            "type" to requireArguments().getInt("type"),
            "pageIndex" to page,
            "pageSize" to pageSize
        )
        // The request runs on the io scheduler and results arrive on the main thread.
        // bindToLifecycle ties the subscription to this fragment's lifecycle.
        api.getTabVideos(mUserToken, PostJsonBodyBuilder().add("major", major).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResultCallback<ArrayList<MainTabData>>() {
                override fun onSuccess(data: ArrayList<MainTabData>?) {
                    // Ends the spinner of whichever refresh or load-more started this call.
                    sv_index_tab.onFinishFreshAndLoad()
                    // A null body counts as an empty page. On page 1 that shows the empty state,
                    // and on any page it turns load-more off.
                    val list = data ?: ArrayList()
                    pageIndex = page
                    if (page == 1) {
                        // Page 1 replaces the list, so a refresh drops everything loaded before.
                        adapter?.setItems(list)
                        msv_index_tab.viewState = if (list.isEmpty()) {
                            MultiStateView.ViewState.EMPTY
                        } else {
                            MultiStateView.ViewState.CONTENT
                        }
                    } else {
                        // Later pages append in arrival order, and the state view stays as it was.
                        adapter?.appendItems(list)
                    }
                    // A short page is the last one.
                    sv_index_tab.getFooter(LoadMoreFooter::class.java).enabled = list.size >= pageSize
                }

                // A failed later page keeps the shown list and leaves the footer as it was, so the
                // next pull tries that page again.
                override fun onError(e: HException) {
                    sv_index_tab.onFinishFreshAndLoad()
                    if (page == 1) {
                        // Only a failed first page replaces the grid with the error view and its
                        // retry button.
                        msv_index_tab.viewState = MultiStateView.ViewState.ERROR
                    }
                }
            })
    }
}
