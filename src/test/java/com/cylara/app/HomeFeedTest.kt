package com.cylara.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.ViewPager
import app.baidu.video.BaiduVideoFragment
import app.core.video.api.ApiService
import com.baidu.mobads.sdk.api.CpuAdView
import com.kennyc.view.MultiStateView
import com.kennyc.view.MultiStateView.ViewState
import com.pridador.baselib.view.tablayout.SlidingTabLayout
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.config.Constant
import com.pridador.video.dy.DYFragment
import com.pridador.video.ks.KSFragment
import com.pridador.video.ui.channel.ChannelFragment
import com.pridador.video.ui.customview.OnlyTextTab
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.main.fragment.IndexFragment
import com.pridador.video.ui.main.fragment.IndexTabFragment
import com.pridador.video.ui.other.CheckKSActivity
import com.pridador.video.ui.other.KSActivity
import com.umeng.analytics.MobclickAgent
import common.core.net.ServiceLocator
import me.majiajie.pagerbottomtabstrip.PageNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeFeedTest.Analytics::class])
class HomeFeedTest : BackendTest() {

    /** Records the analytics events the screens send. */
    @Implements(MobclickAgent::class)
    class Analytics {
        companion object {
            val events = ArrayList<String>()
            @JvmStatic @Implementation fun onEvent(context: Context, id: String) { events.add(id) }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.home() = supportFragmentManager.fragments.filterIsInstance<IndexFragment>().single()

    private fun MainActivity.bottomTab(i: Int) {
        (findViewById<PageNavigationView>(R.id.tab).getChildAt(i) as OnlyTextTab).layoutRoot.performClick()
        idle()
    }

    private fun Fragment.strip() = requireView().findViewById<SlidingTabLayout>(R.id.stl_top_tab)

    private fun Fragment.state(id: Int) = requireView().findViewById<MultiStateView>(id)

    private fun MultiStateView.retry() = getView(ViewState.ERROR)!!.findViewById<View>(R.id.retry).performClick()

    private fun SlidingTabLayout.titles() = (0 until tabCount).map { getTitleView(it).text.toString() }

    private fun SlidingTabLayout.open(i: Int) = getTitleView(i).performClick().also { idle() }

    private fun IndexFragment.loaded(): IndexFragment = apply { waitUntil { requireView().findViewById<ViewPager>(R.id.vp_index).adapter != null } }

    private fun Fragment.page(i: Int, pager: Int = R.id.vp_index) = childFragmentManager.findFragmentByTag("android:switcher:$pager:$i")!!

    private fun TextView.sp() = textSize / resources.displayMetrics.scaledDensity

    private fun color(id: Int) = ContextCompat.getColor(MeiShiApplication.instance, id)

    @Test
    fun homeTabsBecomePagesAndTheStripFollowsThePager() {
        val home = startMain().home().loaded()
        val strip = home.strip()
        assertEquals(listOf("推荐", "美食", "发现", "短剧", "新知"), strip.titles())
        assertEquals(17f, strip.getTitleView(0).sp(), 0.1f)
        Analytics.events.clear()
        val pages = listOf(1, 2, 3, 4, 0).map { i ->
            strip.open(i)
            assertEquals(i, home.requireView().findViewById<ViewPager>(R.id.vp_index).currentItem)
            assertEquals(18f, strip.getTitleView(i).sp(), 0.1f)
            assertEquals(16f, strip.getTitleView((i + 1) % 5).sp(), 0.1f)
            home.page(i).javaClass
        }
        assertEquals(listOf(IndexTabFragment::class.java, DYFragment::class.java, KSFragment::class.java,
            BaiduVideoFragment::class.java, IndexTabFragment::class.java), pages)
        assertEquals(listOf("meishi_tab", "faxian_tab", "duanju_tab", "xinzhi_tab", "tuijian_tab"), Analytics.events)
    }

    @Test
    fun channelTabShowsTheSameTabsWithItsOwnStylingAndEvents() {
        val main = startMain()
        main.bottomTab(1)
        val channel = main.supportFragmentManager.fragments.filterIsInstance<ChannelFragment>().single()
        waitUntil { channel.strip().tabCount > 0 }
        val strip = channel.strip()
        assertEquals(listOf("推荐", "美食", "发现", "短剧", "新知"), strip.titles())
        assertEquals(DYFragment::class.java, channel.page(2, R.id.vp_channel).javaClass)
        assertEquals(17f, strip.getTitleView(0).sp(), 0.1f)
        Analytics.events.clear()
        listOf(1, 2, 4).forEach { strip.open(it) }
        assertEquals(color(R.color.color_404040), strip.getTitleView(4).currentTextColor)
        assertEquals(17f, strip.getTitleView(4).sp(), 0.1f)
        assertEquals(color(R.color.color_99FFFFFF), strip.getTitleView(1).currentTextColor)
        assertEquals(15f, strip.getTitleView(1).sp(), 0.1f)
        assertEquals(listOf("meishi_tab", "xinzhi_tab"), Analytics.events)
    }

    @Test
    fun tabGridShowsItsVideosInTwoColumnsAndLoadsMore() {
        val user = loginAs("13900000031")
        val api = ServiceLocator.create(ApiService::class.java)
        repeat(17) {
            api.saveVideo(PostJsonBodyBuilder().add("uToken", user.token).add("key", "new$it.mp4").add("name", "新作品$it").build()).blockingFirst()
        }
        val grid = startMain().home().loaded().page(0)
        val rv = grid.requireView().findViewById<RecyclerView>(R.id.rv_index_tab)
        waitUntil { rv.adapter!!.itemCount == 20 }
        assertEquals(2, (rv.layoutManager as StaggeredGridLayoutManager).spanCount)
        rv.scrollBy(0, 100000)
        waitUntil { rv.adapter!!.itemCount == 21 }
        idle()
        rv.scrollBy(0, 100000)
        idle()
        fun cell(p: Int) = rv.scrollToPosition(p).let { idle(); rv.findViewHolderForAdapterPosition(p)!!.itemView }
        fun cover(p: Int) = cell(p).findViewById<View>(R.id.iv_cover)
        fun model(p: Int) = cover(p).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
        assertEquals(listOf("雪山徒步第一天", "吉他弹唱《晴天》", "橘猫的午睡", "洱海边的日落"),
            (17..20).map { cell(it).findViewById<TextView>(R.id.tv_video_des).text.toString() })
        val metrics = rv.resources.displayMetrics
        val width = (metrics.widthPixels - (24 * metrics.density + 0.5f).toInt()) / 2
        assertEquals(width, cover(18).layoutParams.width)
        assertEquals(1280 * width / 720, cover(18).layoutParams.height)
        assertEquals(720 * width / 1280, cover(19).layoutParams.height)
        assertTrue(model(18), model(18).contains("/media/v4_motion.png,"))
        assertTrue(model(19), model(19).contains("/media/v3.png,"))
        assertTrue(model(17), model(17).contains("/media/v5.png,"))
        val springView = grid.requireView().findViewById<ViewGroup>(R.id.sv_index_tab)
        val texts = (0 until springView.childCount).mapNotNull { (springView.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(texts.toString(), "没有更多了" in texts && "加载中…" !in texts)
    }

    @Test
    fun failedLoadsShowTheErrorStateRetryLoadsAgainAndAnEmptyTabShowsTheEmptyState() {
        val port = server.port()
        server.stop()
        val main = startMain()
        val home = main.home()
        waitUntil { home.state(R.id.msv_index).viewState == ViewState.ERROR }
        main.bottomTab(1)
        val channel = main.supportFragmentManager.fragments.filterIsInstance<ChannelFragment>().single()
        waitUntil { channel.state(R.id.msv_channel).viewState == ViewState.ERROR }

        server = StandInServer.start(port)
        channel.state(R.id.msv_channel).retry()
        assertEquals(ViewState.LOADING, channel.state(R.id.msv_channel).viewState)
        waitUntil { channel.state(R.id.msv_channel).viewState == ViewState.CONTENT }
        assertEquals(5, channel.strip().tabCount)
        main.bottomTab(0)
        home.state(R.id.msv_index).retry()
        assertEquals(ViewState.LOADING, home.state(R.id.msv_index).viewState)
        waitUntil { home.state(R.id.msv_index).viewState == ViewState.CONTENT }
        assertEquals(5, home.strip().tabCount)

        server.stop()
        home.strip().open(1)
        val food = home.page(1)
        waitUntil { food.state(R.id.msv_index_tab).viewState == ViewState.ERROR }
        server = StandInServer.start(port)
        food.state(R.id.msv_index_tab).retry()
        waitUntil { food.state(R.id.msv_index_tab).viewState == ViewState.CONTENT }
        assertEquals(3, food.requireView().findViewById<RecyclerView>(R.id.rv_index_tab).adapter!!.itemCount)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val none = IndexTabFragment.newInstance(99, 1)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, none).commitNow()
        waitUntil { none.state(R.id.msv_index_tab).viewState == ViewState.EMPTY }
    }

    @Test
    fun ksPagesShowTheirContentAndTheTestListOpensAVideo() {
        val home = startMain().home().loaded()
        home.strip().open(3)
        val ks = home.page(3)
        val content = ks.childFragmentManager.findFragmentById(R.id.container)!!
        assertTrue(content.isResumed)
        assertEquals(Constant.KSdkID.KSTHEATRES.id, content.requireArguments().getLong("posId"))

        val list = Robolectric.buildActivity(CheckKSActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.layout_ks_list)
        waitUntil { rows.childCount == 2 }
        assertEquals(listOf("测试视频一", "测试视频二"), (0..1).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_ks_name).text.toString() })
        rows.getChildAt(1).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(KSActivity::class.java.name, intent.component!!.className)
        val video = Robolectric.buildActivity(KSActivity::class.java, intent).setup().get()
        val page = video.supportFragmentManager.findFragmentById(R.id.container)!!
        assertTrue(page.isResumed)
        assertEquals("kscu://recommend/?push={\"photoIdList\":[5230000000000002]}", page.requireArguments().getString("pushUrl"))
    }

    @Test
    fun baiduFeedAddsTheContentViewOnLoadAndForwardsPauseResumeAndDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get().home().loaded()
        home.strip().open(2)
        val container = home.page(4).requireView().findViewById<ViewGroup>(R.id.cpu_video_container)
        assertEquals(0, container.childCount)
        home.strip().open(4)
        assertEquals(1, container.childCount)
        val page = shadowOf((container.getChildAt(0) as CpuAdView).getChildAt(0) as WebView)
        assertTrue(page.wasOnResumeCalled())
        assertFalse(page.wasOnPauseCalled())
        home.strip().open(3)
        assertTrue(page.wasOnPauseCalled())
        assertFalse(page.wasDestroyCalled())
        controller.pause().stop().destroy()
        assertTrue(page.wasDestroyCalled())
    }
}
