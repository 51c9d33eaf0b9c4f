/*
 * Drives the focus fragment against the running backend. It covers recommended-user paging, the
 * switch to followed users' works after a follow, error and empty states, view rebuilds and user
 * search. Each test seeds accounts, follows and videos through loginAs and direct API calls, then
 * opens the fragment in a bare activity. It reads the fragment's lists through the extension
 * helpers below and polls with waitUntil, because every load finishes asynchronously. settle
 * advances the main looper so posted layout work runs before any view holder is looked up.
 */
package com.cylara.app

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.core.base.bus.RxBus
import app.core.feature.api.FocusApi
import app.core.video.api.ApiService
import app.core.video.ui.widget.LoadMoreFooter
import com.kennyc.view.MultiStateView
import com.kennyc.view.MultiStateView.ViewState
import com.liaoinstan.springview.widget.SpringView
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.LogoutUser
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.focus.FocusFragment
import com.pridador.video.ui.focus.activity.UserSearchActivity
import com.pridador.video.ui.my.activity.UserProfileActivity.CollectParams
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class FocusTest : BackendTest() {
    /**
     * Runs the main-looper tasks due within the next 300 ms of Robolectric's clock. Without it,
     * rows that were just bound may still lack view holders, and findViewHolderForAdapterPosition
     * would return null.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    // No page of this version hosts the focus page: it is launched on its own.
    private fun open() = FocusFragment().also {
        // setup() takes the host through create, start and resume, and commitNow adds the fragment
        // synchronously, so its view exists as soon as open returns.
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }
    private fun FocusFragment.title() = requireView().findViewById<TextView>(R.id.tv_focus_title).text.toString()
    private fun FocusFragment.msv() = requireView().findViewById<MultiStateView>(R.id.msv_focus)
    private fun FocusFragment.users() = requireView().findViewById<RecyclerView>(R.id.rv_user_list)
    private fun FocusFragment.works() = requireView().findViewById<RecyclerView>(R.id.rv_focus_product)
    /**
     * A hidden list or one without an adapter counts as -1, so a wait on a row count only passes
     * for the list currently on screen and never for the other list that shares the fragment.
     */
    private fun RecyclerView.rows() = if (isShown) adapter?.itemCount ?: -1 else -1
    private fun RecyclerView.text(i: Int, id: Int): String {
        settle()
        // The !! fails the test when position i has no view holder, for example when it lies
        // outside the laid-out rows.
        return findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()
    }
    /**
     * The list sits directly inside a SpringView, whose load-more footer and touch handling drive
     * paging and refresh.
     */
    private fun RecyclerView.spring() = parent as SpringView
    /**
     * Tracks whether another page may be requested. In the first test the user list shows 20 rows
     * with it on, turns it off once the 4-row page makes 24, and turns it back on after a refresh
     * returns to 20.
     */
    private fun RecyclerView.hasMore() = spring().getFooter(LoadMoreFooter::class.java).enabled
    /**
     * A scroll far beyond any content height lands on the last row, which is what lets the footer
     * ask for the next page.
     */
    private fun RecyclerView.scrollToEnd() { settle(); scrollBy(0, 1_000_000) }
    private fun RecyclerView.pull() {
        scrollToPosition(0)
        settle()
        val t = SystemClock.uptimeMillis()
        // Scrolling to position 0 first makes the drag start with the list at its top. The gesture
        // is one down, two moves and one up, all with the same timestamp, moving 1190 px from y=10
        // to y=1200.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 1200f, MotionEvent.ACTION_UP to 1200f)) {
            spring().dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
    }
    /**
     * As the tests use it, action 1 follows the account and action 0 unfollows it. blockingFirst
     * waits for the reply, so the server state is settled before the UI reads it.
     */
    private fun follow(token: String, auid: Long, action: Int) = ServiceLocator.create(FocusApi::class.java)
        .handleFocus(token, PostJsonBodyBuilder().add("major", hashMapOf("collectId" to auid, "collectType" to 3, "action" to action)).build()).blockingFirst()
    /**
     * The key is the name plus .mp4, so each distinct name adds one more work for the token's
     * user.
     */
    private fun saveVideo(token: String, name: String) = ServiceLocator.create(ApiService::class.java)
        .saveVideo(PostJsonBodyBuilder().add("uToken", token).add("key", "$name.mp4").add("name", name).build()).blockingFirst()

    @Test
    fun recommendedUsersPageAndFollowingOneShowsTheirWorksWhichPageAndRefresh() {
        val author = loginAs("13800000001") // 小厨娘, with 2 works already
        // The author's 2 existing works plus these 20 make 22, so the works list shows a full page
        // of 20 first and all 22 after one load-more.
        repeat(20) { saveVideo(author.token, "作品$it") }
        (41..60).forEach { loginAs("139000000$it") }
        val me = loginAs("13900000061")
        val f = open()
        waitUntil { f.users().rows() == 20 }
        assertEquals("大家都在关注", f.title())
        assertEquals("小厨娘", f.users().text(0, R.id.tv_user_name))
        assertTrue(f.users().hasMore())
        f.users().scrollToEnd()
        waitUntil { f.users().rows() == 24 }
        assertFalse(f.users().hasMore())
        // A pull reloads from page one, which brings the row count back to 20 and re-enables the
        // footer.
        f.users().pull()
        waitUntil { f.users().rows() == 20 }
        assertTrue(f.users().hasMore())

        settle()
        // Following the first recommended user makes the fragment swap the user list for the
        // followed users' works, which is why the title changes below.
        f.users().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_handle_focus).performClick()
        waitUntil { f.works().rows() == 20 }
        assertEquals("我的关注", f.title())
        // Newest first: the work saved last in the loop heads the list.
        assertEquals("作品19", f.works().text(0, R.id.tv_video_des))
        f.works().scrollToEnd()
        waitUntil { f.works().adapter!!.itemCount == 22 }
        assertFalse(f.works().hasMore())
        saveVideo(author.token, "新作品")
        // A work saved after the list loaded appears only once the pull reloads page one. It then
        // sits at the top, and the count drops from 22 back to 20.
        f.works().pull()
        waitUntil { f.works().adapter!!.itemCount == 20 }
        assertEquals("新作品", f.works().text(0, R.id.tv_video_des))

        // Unfollowed on the profile screen: with nobody followed the recommendations come back.
        follow(me.token, author.auid!!, 0)
        // The fragment learns of the unfollow only through this bus event; the server call above
        // makes the reload it triggers find nobody followed.
        RxBus.getInstance().post(CollectParams(0, author.auid!!))
        waitUntil { f.users().rows() == 20 }
        assertEquals("大家都在关注", f.title())
    }

    @Test
    fun focusShowsErrorUntilRetryWorksAndEmptyWhenTheFollowedHaveNoWorks() {
        val port = server.port()
        // Stopping the server before open makes the first load fail. Restarting on the same port
        // keeps the client's base address valid for the retry.
        server.stop()
        val signedOut = open()
        waitUntil { signedOut.msv().viewState == ViewState.ERROR }
        server = StandInServer.start(port)
        signedOut.msv().getView(ViewState.ERROR)!!.findViewById<View>(R.id.retry).performClick()
        // Signed out, the recommendations hold the 4 users the server starts with.
        waitUntil { signedOut.users().rows() == 4 }
        assertEquals(ViewState.CONTENT, signedOut.msv().viewState)

        val quiet = loginAs("13900000070")
        // The followed account has no works, so the followed view must choose the empty state
        // rather than the error state.
        follow(loginAs("13900000071").token, quiet.auid!!, 1)
        val f = open()
        waitUntil { f.msv().viewState == ViewState.EMPTY }
        assertEquals("我的关注", f.title())
        assertEquals("您关注的人还没有发布任何视频", f.msv().getView(ViewState.EMPTY)!!.findViewById<TextView>(R.id.empty_title).text.toString())
        server.stop()
        val failed = open() // signed in: the follow check fails
        waitUntil { failed.msv().viewState == ViewState.ERROR }
    }

    @Test
    fun aRebuiltViewShowsTheListAgainAndWhatCameWhileItWasGoneIsDropped() {
        val errors = ArrayList<Throwable>()
        // RxJava errors that reach no subscriber land in this list instead of being thrown, and
        // the test ends by requiring that none arrived.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        val f = open()
        // detach destroys the fragment's view but keeps the fragment, and attach builds a new
        // view, so each pair of calls covers one view lifetime.
        fun view(shown: Boolean) = f.parentFragmentManager.beginTransaction().apply { if (shown) attach(f) else detach(f) }.commitNow()
        waitUntil { f.users().rows() == 4 }
        view(false)
        view(true)
        view(false) // before the new view's answer
        // Logout and a login with an unknown token arrive while no view exists. The fragment must
        // neither touch a view nor raise an error for them.
        RxBus.getInstance().post(LogoutUser(""))
        RxBus.getInstance().post(UserInfo(token = "elsewhere"))
        // The real-time sleep lets background replies finish, and settle then runs whatever they
        // posted to the main thread.
        Thread.sleep(500)
        settle()
        view(true)
        // The rebuilt view still shows the 4 signed-out recommendations, so the events that
        // arrived while it was detached were not replayed.
        waitUntil { f.users().rows() == 4 }
        // Resetting before the assertion keeps the handler from staying installed for later tests
        // when that check fails.
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun userSearchShowsTheMatchingUsersFollowsFromThemAndShowsNoneForAnUnknownName() {
        loginAs("13800000001")
        val a = Robolectric.buildActivity(UserSearchActivity::class.java).setup().get()
        assertEquals("用户搜索", a.findViewById<TextView>(R.id.tv_title_name).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.rv_search_user)
        fun search(kw: String, rows: Int) = a.findViewById<EditText>(R.id.et_search_kw).run {
            setText(kw)
            // Enter on the keyword field starts the search. Waiting for the exact row count keeps
            // the next step from reading rows left over from the previous search.
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            waitUntil { rv.adapter?.itemCount == rows }
        }
        search("乐", 2)
        assertEquals(listOf("萌宠乐园", "音乐小站"), (0..1).map { rv.text(it, R.id.tv_user_name) })
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_handle_focus).performClick()
        // The button's text changes only after the follow request succeeds.
        waitUntil { rv.text(0, R.id.tv_handle_focus) == "已关注" }
        search("萌宠", 1)
        // A fresh search for the same user shows the followed state again, so it came from the
        // server and not only from the earlier row.
        assertEquals("已关注", rv.text(0, R.id.tv_handle_focus))
        search("无此人", 0)
        a.findViewById<View>(R.id.iv_title_back).performClick()
        assertTrue(a.isFinishing)
    }
}
