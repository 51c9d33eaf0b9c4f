/*
 * Shows the main tab pager. loadTabs fetches the top tab list from MainApi on an io thread,
 * delivers it on the main thread, and drives the MultiStateView into error, empty or content. On
 * content it builds a MainTabPagerAdapter and links the tab strip to the pager. The page listener
 * added in onViewCreated restyles the titles, posts a WithdrawTipsEvent on RxBus and reports an
 * analytics event for each selected page. The retry button on the error view reloads through the
 * same path.
 */
package com.pridador.video.ui.main.fragment

import android.animation.ArgbEvaluator
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.kennyc.view.MultiStateView
import com.cylara.app.R
import com.pridador.baselib.view.RoundBackGround
import app.core.base.ui.BaseFragment
import com.pridador.http.HException
import com.pridador.video.bean.MainTopTab
import com.pridador.video.ui.main.activity.MainActivity
import com.umeng.analytics.MobclickAgent
import app.core.base.bus.RxBus
import common.core.net.ResultCallback as HttpObserver
import common.core.net.ServiceLocator as ServiceFactory
import app.shared.video.api.MainApi
import app.main.pager.MainTabPagerAdapter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_index.*

class IndexFragment : BaseFragment() {
    // Built on first use, which is the first loadTabs call, and reused for retries.
    private val api by lazy {
        ServiceFactory.create(
            MainApi::class.java
        )
    }

    companion object {
        fun newInstance(): Fragment {
            return IndexFragment()
        }
    }

    private val fromColor: Int by lazy {
        ContextCompat.getColor(requireContext(), R.color.color_B3FFFFFF)
    }

    private val evaluator by lazy {
        ArgbEvaluator()
    }

    private val fromSelectColor: Int by lazy {
        ContextCompat.getColor(requireContext(), R.color.color_white)
    }

    private val toColor: Int by lazy {
        ContextCompat.getColor(requireContext(), R.color.color_404040)
    }

    private val toSelectColor: Int by lazy {
        ContextCompat.getColor(requireContext(), R.color.color_FF3300)
    }

    private var isScrolling = false
    private var pagerPosition = 0
    private var scrollOffset = 0f

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    // The listener is attached before any adapter exists, since it only needs vp_index. Selections
    // made after loading then restyle the titles and report.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addPageListener()
        loadTabs()
        // If the error layout has no retry view, the error state offers no retry action.
        msv_index.getView(MultiStateView.ViewState.ERROR)?.apply {
            findViewById<RoundBackGround>(R.id.retry)?.let {
                it.setOnClickListener {
                    // Switches to the loading state first, so the error view is hidden while the
                    // repeated request runs.
                    msv_index.viewState =
                        MultiStateView.ViewState.LOADING
                    loadTabs()
                }
            }
        }
    }

    // Restyles every title on each call, so the previously selected tab is reset. For example,
    // with 5 tabs and position 2, tab 2 becomes white at 18sp and tabs 0, 1, 3 and 4 become
    // translucent at 16sp.
    private fun updateTabStyles(position: Int) {
        for (i in 0 until stl_top_tab.tabCount) {
            val tabView = stl_top_tab
                .getTitleView(i)

            if (i == position) {
                tabView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.color_FFFFFF
                    )
                )
                tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            } else {
                tabView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.color_99FFFFFF
                    )
                )
                tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
    }

    private fun addPageListener() {
        vp_index
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    updateTabStyles(position)

                    // Index 2 posts WithdrawTipsEvent(false), and every other index posts true.
                    if (position == 2) {
                        RxBus.getInstance().post(MainActivity.WithdrawTipsEvent(false))
                    } else {
                        RxBus.getInstance().post(MainActivity.WithdrawTipsEvent(true))
                    }
                    // The title comes from the adapter; a null title skips reporting.
                    vp_index.adapter?.getPageTitle(position)
                        ?.let {
                            reportTabEvent(it.toString())
                        }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager.SCROLL_STATE_DRAGGING -> {
                            isScrolling = false
                            pagerPosition = vp_index.currentItem

                        }
                        ViewPager.SCROLL_STATE_SETTLING -> {
                            isScrolling = false
                            pagerPosition = vp_index.currentItem
                        }
                        else -> {
                            isScrolling = false
                            scrollOffset = 0f
                        }
                    }
                }

            })
    }

    // Also called from the retry button, and each successful call installs a new adapter.
    // bindToLifecycle ties the subscription to this fragment's lifecycle.
    private fun loadTabs() {
        api.getTopTabs()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle())
            .subscribe(object : HttpObserver<ArrayList<MainTopTab>>() {
                override fun onSuccess(value: ArrayList<MainTopTab>?) {
                    // A null body counts as an error, and an empty list shows the empty state.
                    if (value == null) {
                        msv_index.viewState =
                            MultiStateView.ViewState.ERROR
                        return
                    }
                    if (value.isEmpty()) {
                        msv_index.viewState =
                            MultiStateView.ViewState.EMPTY
                        return
                    }
                    msv_index.viewState =
                        MultiStateView.ViewState.CONTENT
                    // Uses childFragmentManager because the pages are fragments nested inside this
                    // fragment.
                    val adapter = MainTabPagerAdapter(childFragmentManager, value)
                    vp_index.adapter = adapter
                    // Keeps up to two pages on each side of the current one alive.
                    vp_index.offscreenPageLimit = 2
                    // Must run after the adapter is set, so the strip can read the page titles.
                    stl_top_tab
                        .setViewPager(vp_index)

                    vp_index
                        .setCurrentItem(vp_index.currentItem)
                    // Enlarges the title of the page that is showing first, before any page change
                    // calls updateTabStyles.
                    stl_top_tab
                        .getTitleView(vp_index.currentItem)
                        .setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                }

                override fun onError(e: HException) {
                    msv_index.viewState =
                        MultiStateView.ViewState.ERROR
                }
            })

    }

    // Matches the page title exactly against the listed titles and sends the paired event id. Any
    // other title sends nothing.
    private fun reportTabEvent(tab: String){
        when(tab){
            "推荐"->{
                MobclickAgent.onEvent(requireContext(), "tuijian_tab")
            }
            "新知"->{
                MobclickAgent.onEvent(requireContext(), "xinzhi_tab")
            }
            "短剧"->{
                MobclickAgent.onEvent(requireContext(), "duanju_tab")
            }
            "热榜"->{
                MobclickAgent.onEvent(requireContext(), "hot_tab")
            }
            "美食"->{
                MobclickAgent.onEvent(requireContext(), "meishi_tab")
            }
            "游戏"->{
                MobclickAgent.onEvent(requireContext(), "game_tab")
            }
            "音乐"->{
                MobclickAgent.onEvent(requireContext(), "music_tab")
            }
            "影视"->{
                MobclickAgent.onEvent(requireContext(), "movie_tab")
            }
            "发现"->{
                MobclickAgent.onEvent(requireContext(), "faxian_tab")
            }
        }
    }
}
