/*
 * Shows a strip of top channel tabs over a ViewPager of child fragments, with a multi-state view
 * switching between loading, error and content. loadData asks ChannelViewModel for the tab list
 * and observes its LiveData. A non-empty success fills the pager and binds the strip to it.
 * onViewCreated wires retry to the same request and restyles and tracks tabs on each page change;
 * all lookups go through requireView, so the view must already exist.
 */
package com.pridador.video.ui.channel

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.kennyc.view.MultiStateView
import com.cylara.app.R
import com.pridador.baselib.view.RoundBackGround
import com.pridador.baselib.view.tablayout.SlidingTabLayout
import com.pridador.http.HttpBaseModel
import com.pridador.video.R.id
import com.pridador.video.bean.MainTopTab
import com.pridador.video.ui.channel.viewmodel.ChannelViewModel
import com.umeng.analytics.MobclickAgent
import app.core.base.ui.BaseFragment2
import app.main.pager.MainTabPagerAdapter as ChannelPagerAdapter
import com.app.video.ui.base.model.RequestResult as ApiResult

class ChannelFragment : BaseFragment2(){

    /**
     * Scoped to this fragment via viewModels, so the tab request survives configuration changes
     * but not the fragment's removal.
     */
    private val viewModel by viewModels<ChannelViewModel>()
    companion object {
        fun newInstance(): ChannelFragment {
            return ChannelFragment()
        }
    }
    /**
     * The request is sent before observing; LiveData hands its latest value to a newly active
     * observer, so an early result still arrives.
     */
    override fun loadData() {
        //加载列表
        viewModel.requestTopTabs()
        viewModel.topTabsLiveData().observe(
            viewLifecycleOwner,
            Observer { result: ApiResult<HttpBaseModel<ArrayList<MainTopTab>>> ->
                if (result is ApiResult.Error) {
                    // Switches to the error layout, whose retry button is wired in onViewCreated.
                    requireView().findViewById<MultiStateView>(R.id.msv_channel).viewState =
                        MultiStateView.ViewState.ERROR
                }
                // A null or empty tab list leaves the view state untouched, so the screen keeps
                // whatever state it already showed.
                if (null != result && result is ApiResult.Success) {
                    result.data?.let {
                        it.data?.let { it1 ->
                            if (!it1.isEmpty()) {
                                requireView().findViewById<MultiStateView>(R.id.msv_channel).viewState =
                                    MultiStateView.ViewState.CONTENT
                                val channelPagerAdapter = ChannelPagerAdapter(childFragmentManager,
                                    it1
                                )
                                requireView().findViewById<ViewPager>(R.id.vp_channel).adapter =
                                    channelPagerAdapter

                                //预加载
                                requireView().findViewById<ViewPager>(R.id.vp_channel).offscreenPageLimit = 2
                                requireView().findViewById<SlidingTabLayout>(R.id.stl_top_tab)
                                    .setViewPager(
                                        requireView().findViewById<ViewPager>(
                                            R.id.vp_channel
                                        )
                                    )

                                // ViewPager does not call onPageSelected for the initial page, so
                                // updateTabStyles never runs for tab 0; only its size is set here
                                // and its colour stays at the strip's default.
                                requireView().findViewById<SlidingTabLayout>(R.id.stl_top_tab)
                                    .getTitleView(0).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
                            }
                        }
                    }
                }
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The retry button lives inside the error layout fetched through getView; the ?. calls
        // skip wiring if that layout or button is absent.
        requireView().findViewById<MultiStateView>(R.id.msv_channel).getView(MultiStateView.ViewState.ERROR)
            ?.findViewById<RoundBackGround>(R.id.retry)
            ?.setOnClickListener {
                // Shows loading first, then re-requests; the observer set in loadData handles the
                // new result.
                requireView().findViewById<MultiStateView>(R.id.msv_channel).viewState = MultiStateView.ViewState.LOADING
                viewModel.requestTopTabs()
            }

        requireView().findViewById<ViewPager>(R.id.vp_channel).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // If getPageTitle returns null, toString yields "null", which matches no branch in
            // trackTabEvent.
            override fun onPageSelected(position: Int) {
                updateTabStyles(position)
                val tabTitle = requireView().findViewById<ViewPager>(R.id.vp_channel).adapter?.getPageTitle(position).toString()
                trackTabEvent(tabTitle)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Walks every tab: the selected one gets color_404040 at 17sp, the rest color_99FFFFFF at
     * 15sp; e.g. with 4 tabs and position 2, tab 2 grows while tabs 0, 1 and 3 shrink.
     */
    private fun updateTabStyles(position: Int) {
        val tabCount = requireView().findViewById<SlidingTabLayout>(R.id.stl_top_tab).tabCount
        for (i in 0 until tabCount) {
            val titleView = requireView().findViewById<SlidingTabLayout>(R.id.stl_top_tab).getTitleView(i)
            if (i == position) {
                titleView.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.color_404040)
                )
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            } else {
                titleView.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.color_99FFFFFF)
                )
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
        }
    }

    /**
     * Maps known tab titles to fixed analytics event IDs; any other title sends nothing.
     */
    private fun trackTabEvent(tabTitle: String?) {
        when (tabTitle) {
            "影视" -> MobclickAgent.onEvent(requireContext(), "movie_tab")
            "新知" -> MobclickAgent.onEvent(requireContext(), "xinzhi_tab")
            "游戏" -> MobclickAgent.onEvent(requireContext(), "game_tab")
            "短剧" -> MobclickAgent.onEvent(requireContext(), "duanju_tab")
            "美食" -> MobclickAgent.onEvent(requireContext(), "meishi_tab")
            "音乐" -> MobclickAgent.onEvent(requireContext(), "music_tab")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
