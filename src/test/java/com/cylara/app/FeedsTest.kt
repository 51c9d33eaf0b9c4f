/*
 * Robolectric tests of MainActivity's content tabs against the server from BackendTest. They cover
 * the five-title strips on the home and channel tabs, and a tab's two-column video grid with
 * paging, error, retry and empty states. They also cover the KS and Baidu pages, and the DY feed's
 * timed watch task with its progress ring, coin rounds and interstitial requests. A shadow of
 * MobclickAgent records each onEvent id so that analytics can be asserted. Computation-scheduler
 * work runs on a TestScheduler, so watching time passes only through watch, while network answers
 * are awaited with waitUntil or settle.
 */
package com.cylara.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.*
import androidx.viewpager.widget.ViewPager
import app.core.base.bus.RxBus
import app.core.video.api.ApiService
import com.app.video.api.TaskApi
import com.baidu.mobads.sdk.api.CpuAdView
import com.bytedance.sdk.dp.DPSdk
import com.kennyc.view.MultiStateView
import com.kennyc.view.MultiStateView.ViewState.*
import com.pridador.baselib.view.tablayout.SlidingTabLayout
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.UserInfo
import com.pridador.video.config.Constant
import com.pridador.video.ks.KSFragment
import com.pridador.video.ui.channel.ChannelFragment
import com.pridador.video.ui.customview.OnlyTextTab
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.main.fragment.IndexFragment
import com.pridador.video.ui.main.fragment.IndexTabFragment
import com.pridador.video.ui.other.CheckKSActivity
import com.pridador.video.ui.other.KSActivity
import com.pridador.video.ui.other.PlayVideoActivity
import com.pridador.video.ui.task.TaskFragment
import com.umeng.analytics.MobclickAgent
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Home and channel tabs, a tab's grid, the KS and Baidu pages, and the DY feed's watch-to-earn task. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FeedsTest.Analytics::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class FeedsTest : BackendTest() {

    /**
     * Robolectric swaps MobclickAgent.onEvent for this static method.
     */
    @Implements(MobclickAgent::class)
    class Analytics {
        companion object {
            /**
             * Static, so ids build up across tests, and each test clears the list before
             * asserting.
             */
            val events = ArrayList<String>()
            @JvmStatic @Implementation fun onEvent(context: Context, id: String) { events.add(id) }
        }
    }

    private val clock = TestScheduler() // the feed's timer runs on it
    /**
     * Every MainActivity built by startMain, so that closeScreens can destroy it.
     */
    private val started = ArrayList<ActivityController<MainActivity>>()
    /**
     * The titles both strips must show, in this order.
     */
    private val tabs = listOf("推荐", "美食", "发现", "短剧", "新知")

    @Before
    fun useClock() = RxJavaPlugins.setComputationSchedulerHandler { clock }

    // Screens left running would hear the task events of the next ones; the next tests run on real time.
    @After
    fun closeScreens() {
        // onEach destroys every controller and clear then empties the list. A second call, such as
        // after the Baidu test calls closeScreens itself, therefore does nothing.
        started.onEach { it.pause().stop().destroy() }.clear()
        RxJavaPlugins.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun settle() = repeat(40) { Thread.sleep(25); idle() } // answers nothing on screen waits for
    private fun watch(seconds: Long) = clock.advanceTimeBy(seconds, TimeUnit.SECONDS).also { idle() }
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()
    /**
     * single throws when the fragment manager holds no T or more than one.
     */
    private inline fun <reified T> MainActivity.tab() = supportFragmentManager.fragments.filterIsInstance<T>().single()
    /**
     * Waits until the home pager has an adapter, because its pages exist only after that.
     */
    private fun MainActivity.home() = tab<IndexFragment>().apply { waitUntil { pager().adapter != null } }
    private fun MainActivity.bottomTab(i: Int) = (findViewById<ViewGroup>(R.id.tab).getChildAt(i) as OnlyTextTab).layoutRoot.performClick().also { idle() }
    private fun Fragment.pager() = requireView().findViewById<ViewPager>(R.id.vp_index)
    private fun Fragment.strip() = requireView().findViewById<SlidingTabLayout>(R.id.stl_top_tab)
    private fun Fragment.state(id: Int) = requireView().findViewById<MultiStateView>(id)
    /**
     * FragmentPagerAdapter tags each page android:switcher:<pager id>:<index>, so page i is found
     * only once the pager has created it.
     */
    private fun Fragment.page(i: Int) = childFragmentManager.findFragmentByTag("android:switcher:${R.id.vp_index}:$i")!!
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SlidingTabLayout.titles() = (0 until tabCount).map { getTitleView(it).text.toString() }
    private fun SlidingTabLayout.open(i: Int) = getTitleView(i).performClick().also { idle() }
    /**
     * Converts pixels back to sp: 51 px at a scaledDensity of 3 is 17 sp.
     */
    private fun TextView.sp() = textSize / resources.displayMetrics.scaledDensity

    private fun MultiStateView.retryLoads() {
        getView(ERROR)!!.findViewById<View>(R.id.retry).performClick()
        // Retry must first switch to LOADING before the content arrives.
        assertEquals(LOADING, viewState)
        waitUntil { viewState == CONTENT }
    }

    @Test
    fun homeTabsBecomePagesAndTheStripFollowsThePager() {
        val home = startMain().home()
        val strip = home.strip()
        assertEquals(tabs, strip.titles())
        // Before any tap, the first title is 17 sp. A selected title grows to 18 sp and an
        // unselected one drops to 16 sp.
        assertEquals(17f, strip.getTitleView(0).sp(), 0.1f)
        Analytics.events.clear()
        // Visits 1, 2, 3, 4 and then 0, so every tap changes the selection and logs exactly one
        // event.
        val pages = listOf(1, 2, 3, 4, 0).map { i ->
            strip.open(i)
            assertEquals(i, home.pager().currentItem)
            assertEquals(18f, strip.getTitleView(i).sp(), 0.1f)
            // (i + 1) % 5 is always an unselected title, wrapping to 0 when i is 4.
            assertEquals(16f, strip.getTitleView((i + 1) % 5).sp(), 0.1f)
            home.page(i).javaClass.simpleName
        }
        // The first and last pages both use IndexTabFragment.
        assertEquals(listOf("IndexTabFragment", "DYFragment", "KSFragment", "BaiduVideoFragment", "IndexTabFragment"), pages)
        assertEquals(listOf("meishi_tab", "faxian_tab", "duanju_tab", "xinzhi_tab", "tuijian_tab"), Analytics.events)
        // Setting the pager alone, without the strip, still moves the bold title, to 3.
        home.pager().currentItem = 3
        assertEquals(listOf(3), (0..4).filter { strip.getTitleView(it).typeface == Typeface.DEFAULT_BOLD })
    }

    @Test
    fun channelTabShowsTheSameTabsWithItsOwnStylingAndEvents() {
        val main = startMain()
        main.bottomTab(1)
        val strip = main.tab<ChannelFragment>().strip()
        // The channel strip fills in later, so the test waits for titles.
        waitUntil { strip.tabCount > 0 }
        assertEquals(tabs, strip.titles())
        assertEquals(17f, strip.getTitleView(0).sp(), 0.1f)
        Analytics.events.clear()
        listOf(1, 2, 4).forEach { strip.open(it) }
        // In this strip the selected title is color_404040 at 17 sp and an unselected one is
        // color_99FFFFFF at 15 sp.
        assertEquals(ContextCompat.getColor(main, R.color.color_404040), strip.getTitleView(4).currentTextColor)
        assertEquals(17f, strip.getTitleView(4).sp(), 0.1f)
        assertEquals(ContextCompat.getColor(main, R.color.color_99FFFFFF), strip.getTitleView(1).currentTextColor)
        assertEquals(15f, strip.getTitleView(1).sp(), 0.1f)
        // Only indexes 1 and 4 log events here, because opening index 2 records nothing on this
        // tab.
        assertEquals(listOf("meishi_tab", "xinzhi_tab"), Analytics.events)
    }

    @Test
    fun tabGridShowsItsVideosInTwoColumnsAndLoadsMore() {
        val user = loginAs("13900000031")
        // Without uploads this tab has 4 videos (see tappingAGridVideoPlaysTheTabsListFromIt). 17
        // uploads make 21, so the first page shows 20 and only a second load brings the last one.
        repeat(17) {
            ServiceLocator.create(ApiService::class.java).saveVideo(PostJsonBodyBuilder().add("uToken", user.token)
                .add("key", "new$it.mp4").add("name", "新作品$it").build()).blockingFirst()
        }
        val grid = startMain().home().page(0).requireView()
        val rv = grid.findViewById<RecyclerView>(R.id.rv_index_tab)
        waitUntil { rv.adapter!!.itemCount == 20 }
        assertEquals(2, (rv.layoutManager as StaggeredGridLayoutManager).spanCount)
        // Scrolling far past the end starts the load-more request.
        rv.scrollBy(0, 100000)
        waitUntil { rv.adapter!!.itemCount == 21 }
        fun cell(p: Int) = rv.scrollToPosition(p).let { idle(); rv.findViewHolderForAdapterPosition(p)!!.itemView }
        fun cover(p: Int) = cell(p).findViewById<View>(R.id.iv_cover)
        fun shown(p: Int) = cover(p).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
        assertEquals(listOf("吉他弹唱《晴天》", "洱海边的日落"), listOf(18, 20).map { cell(it).text(R.id.tv_video_des) })
        val metrics = rv.resources.displayMetrics
        // The column width is the screen width minus 24 dp converted and rounded as for pixels,
        // then halved. For example, 1080 px at density 3 gives (1080 - 72) / 2 = 504.
        val width = (metrics.widthPixels - (24 * metrics.density + 0.5f).toInt()) / 2
        assertEquals(width, cover(18).layoutParams.width)
        // The cover height follows the video's shape. At width 504, a 720x1280 video gets 1280 *
        // 504 / 720 = 896 and a 1280x720 one gets 720 * 504 / 1280 = 283.
        assertEquals(1280 * width / 720, cover(18).layoutParams.height)
        assertEquals(720 * width / 1280, cover(19).layoutParams.height)
        // Glide's view-target tag holds the request, which names the cover file each cell asked
        // for.
        assertTrue(shown(18).contains("/media/v4_motion.png,") && shown(19).contains("/media/v3.png,"))
    }

    @Test
    fun tappingAGridVideoPlaysTheTabsListFromIt() {
        val main = startMain()
        val rv = main.home().page(0).requireView().findViewById<RecyclerView>(R.id.rv_index_tab)
        // The first page of this tab holds 4 videos when nothing has been uploaded.
        waitUntil { rv.adapter!!.itemCount == 4 }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Row 1 opens the player with videoId 4, channelId 4 and sort 1.
        assertEquals(listOf(4, 4, 1), listOf("videoId", "channelId", "sort").map { intent.getIntExtra(it, 0) })
        val player = Robolectric.buildActivity(PlayVideoActivity::class.java, intent).setup().get()
        waitUntil { player.adapter != null }
        player.findViewById<RecyclerView>(R.id.rv_play_list).smoothScrollToPosition(2)
        // Three seconds of looper time let the smooth scroll finish, which reaches the end of the
        // list and pages on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { !player.hasMore }
        // The player's list begins at the tapped video and keeps the tab's order. hasMore being
        // false means paging ended.
        assertEquals(listOf(4, 3, 1), player.adapter!!.list.map { it.videoId })
    }

    @Test
    fun failedLoadsShowTheErrorStateRetryLoadsAgainAndAnEmptyTabShowsTheEmptyState() {
        // The port is kept so that a server restarted on it answers at the baseUrl the app already
        // uses.
        val port = server.port()
        server.stop()
        val main = startMain()
        val home = main.tab<IndexFragment>()
        // With the server down, each first load ends in the error state.
        waitUntil { home.state(R.id.msv_index).viewState == ERROR }
        main.bottomTab(1)
        val channel = main.tab<ChannelFragment>()
        waitUntil { channel.state(R.id.msv_channel).viewState == ERROR }
        server = StandInServer.start(port)
        channel.state(R.id.msv_channel).retryLoads()
        main.bottomTab(0)
        home.state(R.id.msv_index).retryLoads()

        server.stop()
        home.strip().open(1)
        val food = home.page(1)
        waitUntil { food.state(R.id.msv_index_tab).viewState == ERROR }
        server = StandInServer.start(port)
        food.state(R.id.msv_index_tab).retryLoads()
        // After the retry the 美食 page holds 3 videos.
        assertEquals(3, food.requireView().findViewById<RecyclerView>(R.id.rv_index_tab).adapter!!.itemCount)

        // An IndexTabFragment built with 99 and 1, hosted outside MainActivity, gets no videos and
        // must end in EMPTY.
        val none = IndexTabFragment.newInstance(99, 1)
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, none).commitNow()
        waitUntil { none.state(R.id.msv_index_tab).viewState == EMPTY }
    }

    @Test
    fun ksPagesShowTheirContentAndTheTestListOpensAVideo() {
        val home = startMain().home()
        home.strip().open(3)
        // The content fragment sits in R.id.container, and its posId argument must be the
        // KSTHEATRES id.
        val content = home.page(3).childFragmentManager.findFragmentById(R.id.container)!!
        assertEquals(Constant.KSdkID.KSTHEATRES.id, content.requireArguments().getLong("posId"))

        val list = Robolectric.buildActivity(CheckKSActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.layout_ks_list)
        // Waits for the two rows that getTestKsVideoList returns.
        waitUntil { rows.childCount == 2 }
        assertEquals(listOf("测试视频一", "测试视频二"), (0..1).map { rows.getChildAt(it).text(R.id.tv_ks_name) })
        rows.getChildAt(1).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(KSActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(KSActivity::class.java, intent).setup().get().supportFragmentManager.findFragmentById(R.id.container)!!
        // The second video's id travels inside pushUrl as a one-item photoIdList.
        assertEquals("kscu://recommend/?push={\"photoIdList\":[5230000000000002]}", page.requireArguments().getString("pushUrl"))
    }

    @Test
    fun baiduFeedAddsTheContentViewOnLoadAndForwardsPauseResumeAndDestroy() {
        val home = startMain().home()
        home.strip().open(2)
        // Opening index 2 already creates page 4, which nevertheless adds no content view until it
        // is opened itself.
        val container = home.page(4).requireView().findViewById<ViewGroup>(R.id.cpu_video_container)
        assertEquals(0, container.childCount)
        home.strip().open(4)
        assertEquals(1, container.childCount)
        // The CpuAdView's first child is the WebView whose lifecycle calls are checked.
        val page = shadowOf((container.getChildAt(0) as CpuAdView).getChildAt(0) as WebView)
        assertTrue(page.wasOnResumeCalled() && !page.wasOnPauseCalled())
        home.strip().open(3)
        // Leaving the page pauses the WebView without destroying it.
        assertTrue(page.wasOnPauseCalled() && !page.wasDestroyCalled())
        closeScreens()
        // Only destroying the activity reaches the page and destroys the WebView.
        assertTrue(page.wasDestroyCalled())
    }

    /** Starts the app and opens the 发现 feed on the home tab. */
    private fun openFeed() = startMain().apply { settle(); home().strip().open(2); settle() }

    // The arc the task ring draws, in degrees.
    private fun MainActivity.ring() = Canvas().let { findViewById<View>(R.id.cpb_task_progress).draw(it); shadowOf(it) }
        .run { getDrawnArc(arcPaintHistoryCount - 1).sweepAngle }

    /**
     * The number of rounds the server has credited to this user for today's task.
     */
    private fun duration(user: UserInfo) =
        TaskApi.create().getTaskSchedule(user.token, PostJsonBodyBuilder().add("major", HashMap<String, Any>()).build()).blockingFirst().data!!.duration

    @Test
    fun watchingTheFeedFillsTheRingAndEachRoundEarnsCoinsUntilTheTaskIsDone() {
        val user = loginAs("13900000041")
        val main = openFeed()
        val layer = main.findViewById<View>(R.id.layout_task_layer)
        // The task layer shows only for a logged-in user, once the task has loaded.
        waitUntil { layer.visibility == View.VISIBLE }
        val tasks = RxBus.getInstance().toObservable(KSFragment.KsTaskEvent::class.java).test()
        // Half of a 60-second round fills half the ring: 30 / 60 × 360 = 180 degrees.
        watch(30)
        assertEquals(180f, main.ring(), 0.01f)
        watch(30)
        // At 60 seconds a round completes: one event is posted, the ring resets and the server
        // counts a round.
        waitUntil { tasks.values().size == 1 }
        assertTrue(tasks.values()[0].enabled)
        // The reward text is looked up from the decor view, not from the activity's content.
        assertEquals("+20", main.window.decorView.text(R.id.tv_task_coin))
        assertEquals(0f, main.ring(), 0.01f)
        assertEquals(1, duration(user))
        assertEquals(View.VISIBLE, layer.visibility)
        // Nine more 60-second rounds bring the count to 10. The last event reports the task as no
        // longer enabled, and the layer hides.
        for (round in 2..10) {
            watch(60)
            waitUntil { tasks.values().size == round }
        }
        assertFalse(tasks.values().last().enabled)
        assertEquals(View.GONE, layer.visibility)
        assertEquals(10, duration(user))
    }

    @Test
    fun welfarePageShowsTheRoundsDoneAgainEachTimeItIsShownAndARefusalsMessage() {
        val user = loginAs("13800000004") // 9 of 10 rounds done
        val main = openFeed()
        // The first child of the third bottom tab is the view whose click opens TaskFragment.
        val luckyBag = (main.findViewById<ViewGroup>(R.id.tab).getChildAt(2) as ViewGroup).getChildAt(0)
        fun shown() = listOf(R.id.tv_task_rounds, R.id.tv_task_coins).map { main.tab<TaskFragment>().requireView().text(it) }
        luckyBag.performClick()
        waitUntil { shown() == listOf("今日观看任务：9 / 10 轮", "每轮奖励 20 金币") }
        main.bottomTab(0)
        // One more round on the feed completes the tenth, and the page shows it on its next
        // showing.
        watch(60)
        waitUntil { duration(user) == 10 }
        luckyBag.performClick()
        waitUntil { shown()[0] == "今日观看任务：10 / 10 轮" }
        // A token the server rejects makes the next refresh end in the login toast.
        storeLogin(user.copy(token = "bad"))
        main.bottomTab(0)
        luckyBag.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "请先登录" }
    }

    @Test
    fun noTaskProgressWithoutLoginOrWithoutWelfare() {
        var main = openFeed()
        // Not logged in: the layer stays hidden, and a full minute leaves the ring at 0.
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_task_layer).visibility)
        watch(60)
        assertEquals(0f, main.ring(), 0.01f)
        closeScreens()

        // A main_bottom_tab list with a single entry: even with a user logged in, the task stays
        // hidden.
        MeiShiApplication.instance.getSharedPreferences("com.cylara.app_preferences", 0).edit()
            .putString("main_bottom_tab", """[{"action":0,"name":"首页"}]""").commit()
        loginAs("13900000042")
        main = openFeed()
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_task_layer).visibility)
        watch(60)
        assertEquals(0f, main.ring(), 0.01f)
    }

    @Test
    fun interstitialsAreAskedOfEachNetworkInTheServersOrderOnceEnoughWasWatched() {
        loginAs("13900000043")
        val draw = openFeed().home().page(2).childFragmentManager.findFragmentById(R.id.container) as DPSdk.DrawFragment
        fun asked() = ShadowLog.getLogs().filter { it.msg == "interstitial: no ad" }.map { it.tag }
        // 29 seconds is one short of 30, so the swipe asks no network. One more second reaches 30,
        // and the next swipe asks all five.
        watch(29)
        draw.swipeTo(1)
        settle()
        assertEquals(emptyList<String>(), asked())
        watch(1)
        draw.swipeTo(2)
        settle()
        // Each network logs the same no-ad message under its own tag, so the tags show the order
        // of asking.
        assertEquals(listOf("TTAdNative", "GDT", "MimoSdk", "HwAds", "KsAdSDK"), asked())
    }

    @Test
    fun aRebuiltFeedViewCountsEachSecondOnce() {
        loginAs("13900000044")
        val home = openFeed().home()
        val feed = home.page(2)
        // Detaching and attaching rebuilds the feed's view, which must not leave two timers
        // counting.
        home.childFragmentManager.beginTransaction().detach(feed).commitNow()
        home.childFragmentManager.beginTransaction().attach(feed).commitNow()
        settle()
        val draw = feed.childFragmentManager.findFragmentById(R.id.container) as DPSdk.DrawFragment
        fun asked() = ShadowLog.getLogs().count { it.msg == "interstitial: no ad" }
        watch(15)
        draw.swipeTo(1)
        settle()
        // If each second were counted twice, 15 seconds would already reach 30 and this swipe
        // would ask.
        assertEquals(0, asked())
        watch(15)
        draw.swipeTo(2)
        settle()
        // After 30 seconds in all, each of the 5 networks is asked once.
        assertEquals(5, asked())
    }
}
