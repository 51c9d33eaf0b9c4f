/*
 * Runs the messages page against the test backend under Robolectric. open() hosts MessageFragment
 * in a BaseActivity and idles the main looper, and the extension helpers then reach the
 * interactions child page's views by id. The tests cover the two tabs and when they get built, the
 * status bar being set again on resume, and the bus subscriptions ending on destroy. They also
 * check that interactions page in, that deleting a row reaches the server, and the error, retry
 * and empty states. Login events reach the fragment through RxBus posts, the same way the login
 * screen sends them.
 */
package com.cylara.app

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.core.base.bus.RxBus
import app.core.video.api.ApiService
import app.core.video.ui.widget.LoadMoreFooter
import app.message.MessageFragment
import com.kennyc.view.MultiStateView
import com.kennyc.view.MultiStateView.ViewState
import com.liaoinstan.springview.widget.SpringView
import com.pridador.baselib.view.tablayout.SlidingTabLayout
import com.pridador.delegatelib.BaseActivity
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.message.MessageDetailActivity.MessageReadEvent
import com.pridador.video.ui.message.fragment.InteractFragment
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Every request in this file sends its parameters as a JSON body whose only key is "major",
 * holding the given pairs as a map.
 */
private fun major(vararg p: Pair<String, Any>) = PostJsonBodyBuilder().add("major", mapOf(*p)).build()

@RunWith(RobolectricTestRunner::class)
class MessageTest : BackendTest() {
    // A getter, so each use asks ServiceLocator for a new ApiService.
    private val api get() = ServiceLocator.create(ApiService::class.java)

    /** The messages page as MainActivity's 消息 tab holds it, in a screen of the app's base class. */
    private fun open(): Pair<ActivityController<BaseActivity>, MessageFragment> {
        // setup() drives the activity through create, start and resume before the fragment is
        // added.
        val c = Robolectric.buildActivity(BaseActivity::class.java).setup()
        val f = MessageFragment.createInstance()
        // commitNow adds the fragment at once, so its view exists when this method returns.
        c.get().supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        // Runs the work the fragment posted while starting, such as building its tabs, before any
        // test looks at the page.
        shadowOf(Looper.getMainLooper()).idle()
        return c to f
    }
    private fun MessageFragment.pager() = requireView().findViewById<ViewPager>(R.id.vp_message)
    // The visible title of every tab, in order.
    private fun MessageFragment.tabs() = requireView().findViewById<SlidingTabLayout>(R.id.stl_msg_tab).let { t -> (0 until t.tabCount).map { t.getTitleView(it).text.toString() } }
    // single() fails the test unless exactly one InteractFragment is a child.
    private fun MessageFragment.interact() = childFragmentManager.fragments.filterIsInstance<InteractFragment>().single()
    private fun Fragment.msv() = requireView().findViewById<MultiStateView>(R.id.multi_state_view_interact)
    private fun Fragment.state() = msv().viewState
    private fun Fragment.list() = requireView().findViewById<RecyclerView>(R.id.rv_interact)
    // Gives -1 when the list has no adapter yet, which keeps that case apart from an empty list.
    private fun Fragment.rows() = list().adapter?.itemCount ?: -1
    // findViewHolderForAdapterPosition only finds rows that are laid out, so the !! fails for a
    // row scrolled off screen.
    private fun Fragment.row(i: Int, id: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id)
    private fun Fragment.text(i: Int) = row(i, R.id.tv_interact_content).text.toString()
    private fun Fragment.delete(i: Int) = row(i, R.id.tv_interact_delete).performClick()
    private fun Fragment.footer() = requireView().findViewById<SpringView>(R.id.sv_interact_refresh).getFooter(LoadMoreFooter::class.java)
    // Moves the main looper's clock 100 ms ahead and runs what falls due, such as delayed layout
    // or scroll work.
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // One large scroll reaches the bottom of any list here, which is what asks for the next page.
    private fun Fragment.scrollToEnd() { settle(); list().scrollBy(0, 1_000_000) }
    // A page size of 100 covers every interaction these tests create (57 at most), so this lists
    // them all.
    private fun onServer(token: String) = api.getInteractList(token, major("pageIndex" to 1, "pageSize" to 100)).blockingFirst().data!!.list

    @Test
    fun signedInShowsBothTabsAtOnceReappliesTheBarOnResumeAndEndsItsSubscriptionsOnDestroy() {
        loginAs("13800000001")
        val (c, f) = open()
        assertEquals(listOf("互动", "通知"), f.tabs())
        // The 通知 tab is backed by a plain Fragment.
        assertEquals(listOf(InteractFragment::class.java, Fragment::class.java), f.childFragmentManager.fragments.map { it.javaClass })

        val window = c.get().window
        val bar = WindowInsetsControllerCompat(window, window.decorView)
        // The bar is set to dark icons on black here, so the assertions after resume prove the
        // fragment sets it again.
        bar.isAppearanceLightStatusBars = false
        window.statusBarColor = Color.BLACK
        c.pause().resume()
        assertTrue(bar.isAppearanceLightStatusBars)
        assertEquals(Color.WHITE, window.statusBarColor)

        // Reads the fragment's private fields by reflection, so these names must match its field
        // names.
        val subscriptions = listOf("userInfoSubscription", "logoutSubscription").map { name ->
            MessageFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(f) as Disposable
        }
        c.pause().stop().destroy()
        assertTrue(subscriptions.all { it.isDisposed })
    }

    @Test
    fun signedOutTheFirstLoginBuildsTheTabsAndLaterOnesLeaveThem() {
        val (_, f) = open()
        // When nobody is logged in, opening the page leaves the pager without an adapter.
        assertNull(f.pager().adapter)
        val user = loginAs("13800000001")
        RxBus.getInstance().post(user) // as the login screen does
        val adapter = f.pager().adapter
        assertEquals(listOf("互动", "通知"), f.tabs())
        RxBus.getInstance().post(user)
        // The second login post must keep the adapter built by the first one.
        assertSame(adapter, f.pager().adapter)
    }

    @Test
    fun aLoginWhileTheViewIsGoneLeavesTheTabsToTheNextView() {
        val errors = ArrayList<Throwable>()
        // Errors that no subscriber takes go to this list instead of being thrown, so the final
        // assertion can show there were none.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val (_, f) = open()
        // Detaching destroys the fragment's view, so the login arrives while there is no view to
        // build tabs in.
        f.parentFragmentManager.beginTransaction().detach(f).commitNow()
        RxBus.getInstance().post(loginAs("13800000001"))
        f.parentFragmentManager.beginTransaction().attach(f).commitNow()
        assertEquals(listOf("互动", "通知"), f.tabs())
        // The handler is reset before the assertion, so a failed check cannot leave it installed
        // for later tests.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun interactionsPageInDeleteUpdatesServerAndRowAndLogoutEmptiesTheList() {
        val fan = loginAs("13800000002")
        // 55 comments from a second account, on video 2, become the first account's interactions.
        // Counted with the rows already there, that gives 57: a first page of 50, then 7 more.
        repeat(55) { api.postComment(fan.token, major("videoId" to 2, "content" to "好吃$it")).blockingFirst() }
        val me = loginAs("13800000001")
        val f = open().second.interact()
        waitUntil { f.rows() == 50 }
        assertEquals(ViewState.CONTENT, f.state())
        // Row 0 is the newest comment, the last one posted in the loop.
        assertEquals("旅行日记 评论了你的作品：好吃54", f.text(0))
        assertTrue(f.footer().enabled)
        f.scrollToEnd()
        waitUntil { f.rows() == 57 }
        // After the second page has loaded, the footer is disabled because there is nothing more
        // to fetch.
        assertEquals(false, f.footer().enabled)
        f.list().scrollToPosition(0)
        settle()

        // Records every MessageReadEvent posted from here on.
        val read = RxBus.getInstance().toObservable(MessageReadEvent::class.java).test()
        val first = onServer(me.token).first()
        f.delete(0)
        waitUntil { f.rows() == 56 }
        // The deleted row's pushId must be gone from the server too, not just from the list.
        assertTrue(onServer(me.token).none { it.pushId == first.pushId })
        assertEquals("旅行日记 评论了你的作品：好吃53", f.text(0))
        read.assertValueCount(1)

        // Gone on the server already (deleted elsewhere): the server refuses, the row stays, no read event.
        api.deleteInteract(me.token, major("pushId" to onServer(me.token).first().pushId)).blockingFirst()
        f.delete(0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "消息不存在" }
        assertEquals(56, f.rows())
        read.assertValueCount(1)
        read.dispose()

        RxBus.getInstance().post(LogoutUser(""))
        // No wait is needed, because the logout post empties the list before it returns.
        assertEquals(0, f.rows())
    }

    @Test
    fun interactionsShowErrorThenRetryAsksAgainAndAnEmptyListShowsEmpty() {
        val me = loginAs("13900000031")
        // Overwrites the stored login with an expired token, so the first request fails and the
        // page shows ERROR.
        storeLogin(UserInfo(token = "expired"))
        val f = open().second.interact()
        waitUntil { f.state() == ViewState.ERROR }
        storeLogin(me)
        f.msv().getView(ViewState.ERROR)!!.findViewById<View>(R.id.retry).performClick()
        // Retry switches to LOADING as soon as it is clicked, before any answer arrives.
        assertEquals(ViewState.LOADING, f.state())
        waitUntil { f.state() == ViewState.EMPTY }
        assertEquals(0, f.rows())
    }
}
