/*
 * Exercises the 我的 tab and the screens it opens against the test backend under Robolectric. Those
 * screens are the header and its rows, the works and likes pages, the video list page, editing
 * user info, another user's profile, and the fans and followed lists. network() makes every
 * Retrofit request fail while offline is true and gathers unhandled Rx errors in crashes; resetRx
 * undoes both after each test. Helpers create server data through the APIs, open MainActivity at
 * its 我的 page, drive the latest dialog, and page lists by scrolling to the end. Some tests post
 * the RxBus events that other screens send and check that the pages react.
 */
package com.cylara.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.core.base.bus.RxBus
import app.core.feature.api.FocusApi
import app.core.video.api.*
import com.google.gson.Gson
import com.kennyc.view.MultiStateView
import com.kennyc.view.MultiStateView.ViewState.*
import com.liaoinstan.springview.widget.SpringView
import com.pridador.baselib.view.RoundBackGround
import com.pridador.http.PostJsonBodyBuilder as Body
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.LikeList
import com.pridador.video.bean.UserInfo
import com.pridador.video.litecamera.LiteCameraActivity
import com.pridador.video.selector.ui.MatisseImageActivity
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.my.activity.*
import com.pridador.video.ui.my.adapter.MyListAdapter
import com.pridador.video.ui.my.fragment.*
import com.pridador.video.ui.other.*
import common.core.net.ServiceLocator.create
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import lib.core.video.ui.my.product.Permissions
import modules.core.video.ui.dialog.sheet.OptionDialog
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog as dialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MyTabTest : BackendTest() {
    /**
     * Runs everything already queued on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * The decor view, so ids anywhere in the window can be found.
     */
    private val Activity.v get() = window.decorView
    private fun Activity.tap(id: Int) = v.click(id)
    private val app = MeiShiApplication.instance
    /**
     * Tests turn this on and off mid-test to fail the requests made in between.
     */
    private var offline = false
    private val crashes = mutableListOf<Throwable>()

    /** While [offline] every request fails as with no network; [crashes] keeps the errors nobody handled. */
    @Before
    fun network() {
        // The check runs when each Observable is assembled, so only Retrofit request observables
        // built while offline is true become IOException errors. A request built earlier still
        // goes out, and every other observable is left as it is.
        RxJavaPlugins.setOnObservableAssembly { if (offline && it.javaClass.name.startsWith("retrofit2")) Observable.error<Any>(IOException("offline")) else it }
        // Errors that no subscriber handles are kept here instead of being thrown, so tests can
        // assert the list is empty.
        RxJavaPlugins.setErrorHandler { crashes += it }
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Robolectric hands each started intent out once, so a second call returns the next one, or
     * null when there is none.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    private fun Activity.nextName() = next()?.component?.className
    private fun RecyclerView.count() = adapter?.itemCount
    /**
     * Only laid-out rows have a holder; callers scroll to the top first, and the !! fails for
     * anything else.
     */
    private fun RecyclerView.tap(at: Int) = findViewHolderForAdapterPosition(at)!!.itemView
    private fun RecyclerView.toEnd() = scrollBy(0, 100000).also { idle() }
    /**
     * Waits for the first page of [from] rows, scrolls to the end to ask for more, then waits for
     * the total. For example, 21 works load as 20 and then 21.
     */
    private fun RecyclerView.pageOn(from: Int, to: Int) { waitUntil { count() == from }; toEnd(); waitUntil { count() == to } }
    /**
     * The logged-in user as stored: JSON under the key "userInfo" in the preferences file of the
     * same name.
     */
    private fun stored() = Gson().fromJson(app.getSharedPreferences("userInfo", 0).getString("userInfo", ""), UserInfo::class.java)
    /**
     * The edited fields in the order the expected lists below use.
     */
    private fun UserInfo.edits() = listOf(userName, sex, age, description)
    /**
     * Types into a field of the latest dialog and taps its confirm button.
     */
    private fun type(input: Int, text: String) = dialog().run { findViewById<EditText>(input).setText(text); tapDialog(R.id.tv_confirm) }
    private fun tapDialog(id: Int) = dialog().findViewById<View>(id).performClick()
    /** Down, move, move, up: a pull past the header. */
    private fun SpringView.pull() = listOf(0 to 10f, 2 to 100f, 2 to 1500f, 1 to 1500f).forEach { (a, y) -> dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10f, y, 0)) }
    private fun major(vararg p: Pair<String, Any>) = Body().add("major", mapOf(*p)).build()
    /**
     * The action defaults to 1 for a like; the likes test passes 0 to take one back.
     */
    private fun like(user: UserInfo, id: Int, action: Int = 1) = create(ApiService::class.java).likeVideo(user.token, major("videoId" to id, "action" to action)).blockingFirst()

    /** n videos of [user], oldest first. */
    private fun upload(user: UserInfo, n: Int, liked: Boolean = false) = (1..n).map {
        // Every upload gets a different key, k1.mp4 up to kN.mp4.
        val data = create(ApiService::class.java).saveVideo(Body().add("uToken", user.token).add("key", "k$it.mp4").build()).blockingFirst().data
        ((data as Map<*, *>)["videoId"] as Double).toInt().also { id -> if (liked) like(user, id) }
    }

    /** The 我的 tab of MainActivity at its page [page]. */
    private fun openMy(page: Int = 0): Pair<MainActivity, MyFragment> {
        val main = buildActivity(MainActivity::class.java).setup().get()
        // Page 4 of the main pager is the 我的 tab, and idle() lets it create MyFragment.
        main.findViewById<ViewPager>(R.id.vp_viewpager).currentItem = 4
        idle()
        val my = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        my.requireView().findViewById<ViewPager>(R.id.vp_my).currentItem = page
        idle()
        // Drops any activities started while the screens were opening, so next() only sees what
        // the test's own taps start.
        shadowOf(main).clearNextStartedActivities()
        return main to my
    }

    private inline fun <reified T> MyFragment.page() = childFragmentManager.fragments.filterIsInstance<T>().single()

    private fun profile(uid: Long, name: String): RoundBackGround {
        val host = buildActivity(Activity::class.java).setup().get()
        UserProfileActivity.start(host, uid, name, 3)
        // The profile is started through a plain host activity, and its intent is then used to
        // build UserProfileActivity for real. The method returns that page's follow button.
        return buildActivity(UserProfileActivity::class.java, host.next()).setup().get().findViewById(R.id.btn_handle_focus)
    }

    /** Long-press the cell at [at], tap its delete and confirm. */
    private fun RecyclerView.delete(at: Int) { scrollToPosition(0); idle(); tap(at).performLongClick(); idle(); tap(at).click(R.id.rbg_delete); tapDialog(R.id.tv_confirm_sure) }

    /**
     * The count travels as a string extra, and the list screens show it in their title, for
     * example 粉丝(2).
     */
    private fun <T : Activity> list(screen: Class<T>, count: String) = buildActivity(screen, Intent(app, screen).putExtra("count", count)).setup()

    @Test
    fun tabShowsStoredUserAndOpensItsRowsOnceLoggedIn() {
        val (main, my) = openMy()
        val v = my.requireView()
        fun shown() = listOf(R.id.tv_my_name, R.id.tv_my_fans, R.id.tv_my_followed).map { v.text(it) } + v.findViewById<View>(R.id.layout_my_works).visibility
        assertEquals(listOf("登录/注册", "粉丝 0", "关注 0", View.GONE), shown())
        // When signed out, both the header and the account row send the user to BindPhoneActivity.
        listOf(R.id.layout_my_header, R.id.tv_my_account).forEach { v.click(it); assertEquals(BindPhoneActivity::class.java.name, main.nextName()) }
        RxBus.getInstance().post(loginAs("13800000001"))
        assertEquals(listOf("小厨娘", "粉丝 2", "关注 1", View.VISIBLE), shown())
        v.click(R.id.layout_my_header)
        // Once logged in, the header opens EditUserInfoActivity for a result, so the tab can
        // refresh when editing ends.
        assertEquals(EditUserInfoActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
        shadowOf(main).clearNextStartedActivities()
        val opened = listOf(R.id.tv_my_fans, R.id.tv_my_followed, R.id.tv_my_account, R.id.tv_my_service, R.id.tv_my_about).map { v.click(it); main.next() }
        assertEquals(listOf(FansListActivity::class, FollowedActivity::class, AccountManageActivity::class, ServiceItemActivity::class,
            AboutAppActivity::class).map { it.java.name }, opened.map { it.component!!.className })
        // The fans and followed screens get the counts shown on the tab, "2" and "1".
        assertEquals(listOf("2", "1"), opened.take(2).map { it.getStringExtra("count") })
    }

    @Test
    fun worksPageCameraUploadDeletePin() {
        val user = loginAs("13900000071")
        // With the permissions already granted, opening the camera starts it directly.
        shadowOf(app).grantPermissions(*Permissions.required)
        val (main, my) = openMy()
        val works = my.page<MyProductFragment>()
        val msv = works.requireView().findViewById<MultiStateView>(R.id.multi_state_view)
        waitUntil { msv.viewState == EMPTY }
        msv.getView(EMPTY).click(R.id.layout_open_camera)
        waitUntil { main.nextName() == LiteCameraActivity::class.java.name }
        val ids = upload(user, 21)
        // The upload event makes the page load again from its first page, 20 of the 21 videos.
        RxBus.getInstance().post(UploadVideoActivity.UploadedEvent())
        val rv = works.recyclerView!!
        rv.pageOn(20, 21)
        assertEquals(CONTENT, msv.viewState)
        RxBus.getInstance().post(PlayVideoActivity.DeleteVideoEvent(ids[0].toLong()))
        // The delete event removes the row at once, without a request, taking the list from 21 to
        // 20.
        assertEquals(20, rv.count())
        // The list runs newest first, so row 0 is ids[20] and row 1 is ids[18] once ids[0] has
        // been removed by the event.
        fun tap(at: Int, button: Int) { rv.scrollToPosition(0); idle(); rv.tap(at).performLongClick(); idle(); rv.tap(at).click(button) }
        tap(0, R.id.rbg_delete)
        tapDialog(R.id.tv_confirm_sure)
        waitUntil { rv.count() == 19 }
        tap(1, R.id.rbg_top)
        // Page 1 again from the server: the pinned video first, the deleted one gone.
        waitUntil { works.adapter!!.mList[0].videoId == ids[18] }
        assertFalse(works.adapter!!.mList.any { it.videoId == ids[20] })
    }

    @Test
    fun likesPageOnFollowThePlayerAndOpenIt() {
        val user = loginAs("13900000072")
        // 17 liked videos, with the like on ids[0] taken back, leave 16. They load as a first page
        // of 15 and then 16.
        val ids = upload(user, 17, liked = true)
        like(user, ids[0], 0)
        val (main, my) = openMy(1)
        val liked = my.page<MyLikedFragment>()
        val rv = liked.recyclerView!!
        rv.pageOn(15, 16)
        // Dropping the like on ids[16], the newest, leaves ids[15] down to ids[1].
        RxBus.getInstance().post(PlayVideoActivity.CollectKey(ids[16].toLong(), 0))
        assertEquals(ids.subList(1, 16).reversed(), liked.adapter!!.mList.map { it.videoId })
        rv.scrollToPosition(0); idle()
        rv.tap(0).performClick()
        val play = main.next()
        // Tapping row 0 opens the player for ids[15], marked as coming from the liked page.
        assertEquals(ids[15] to "liked", play.getIntExtra("videoId", 0) to play.getStringExtra("from_page"))
    }

    @Test
    fun videoListPageRunsEachListAsWritten() {
        val user = loginAs("13900000073")
        // 31 videos, each liked, so every list below has 31 rows: a first page of 30, then 1 more.
        upload(user, 31, liked = true)
        fun open(vararg args: Pair<String, Any>): RecyclerView {
            val page = MyVideoListFragment().apply { arguments = bundleOf(*args) }
            buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
            return page.requireView().findViewById<RecyclerView>(R.id.rv_my_List).apply { pageOn(30, 31) }
        }
        val own = open("type" to "作品")
        own.scrollToPosition(0); idle()
        (own.parent as SpringView).pull()
        waitUntil { own.count() == 30 }
        open("type" to "作品", "other" to true, "auid" to user.auid!!)
        open("type" to "赞过", "other" to true, "uid" to user.auid!!)
        open("author_tag" to true, "collectId" to user.auid!!, "collectType" to 3)
        // Deleting from the refreshed list removes row 0 on the server and in the list, leaving
        // 29.
        own.delete(0)
        waitUntil { own.count() == 29 }
    }

    @Test
    fun editInfoSavesToServerAndStoredUserAndRefreshesTheTab() {
        loginAs("13800000003")
        val (main, my) = openMy()
        my.requireView().click(R.id.layout_my_header)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val edit = buildActivity(EditUserInfoActivity::class.java, request).setup().get()
        edit.tap(R.id.tv_nick_name); type(R.id.et_nick_name, "喵星人")
        edit.tap(R.id.tv_user_sex); tapDialog(R.id.tv_sex_male)
        // Position 29 of the age list is stored as age "30".
        edit.tap(R.id.tv_user_age); dialog().findViewById<ListView>(R.id.lv_age).performItemClick(null, 29, 29)
        edit.tap(R.id.tv_user_des); type(R.id.et_description, "爱猫")
        edit.tap(R.id.btn_sure)
        waitUntil { edit.isFinishing }
        // Result 1001 is what the tab checks for before showing the edited user.
        assertEquals(1001, shadowOf(edit).resultCode)
        val expected = listOf("喵星人", 0, "30", "爱猫")
        assertEquals(expected, stored().edits())
        shadowOf(main).receiveResult(request, 1001, null)
        assertEquals("喵星人", my.requireView().text(R.id.tv_my_name))
        // A fresh login reads the same four values back, which proves the edit was saved on the
        // server and not just stored locally.
        assertEquals(expected, loginAs("13800000003").edits())
    }

    @Test
    fun profileShowsTheUserFollowsUnfollowsAndOpensInfo() {
        val me = loginAs("13800000001")
        // Collects every CollectParams the profile page posts, to check follow and unfollow in
        // order.
        val posted = RxBus.getInstance().toObservable(UserProfileActivity.CollectParams::class.java).test()
        val button = profile(20003, "萌宠乐园")
        val page = button.context as Activity
        waitUntil { page.v.text(R.id.tv_focus) == "1" }
        assertEquals("+ 关注", button.text)
        // Checks the server's first 50 followed users for this profile's id.
        fun followed() = create(UserApi::class.java).getFollowed(me.token, major("pageSize" to 50)).blockingFirst().data!!.list.any { it.collectId == 20003L }
        button.performClick()
        waitUntil { button.text == "已关注" && followed() }
        button.performClick()
        waitUntil { button.text == "+ 关注" && !followed() }
        // A follow posts collectType 1 and an unfollow posts 0, both for the profile's id.
        assertEquals(listOf(1 to 20003L, 0 to 20003L), posted.values().map { it.collectType to it.collectId })
        page.tap(R.id.iv_flex_info)
        assertEquals("昵称：萌宠乐园", buildActivity(UserInfoActivity::class.java, page.next()).setup().get().v.text(R.id.tv_user_info))
    }

    @Test
    fun fansAndFollowedListsRefreshAndFollowChanges() {
        val me = loginAs("13800000001")
        val fans = list(FansListActivity::class.java, "2").get()
        val rv = fans.findViewById<RecyclerView>(R.id.rv_fans)
        waitUntil { rv.count() == 2 }
        assertEquals("粉丝(2)", fans.v.text(R.id.tv_title_name))
        // A new follow from another account, which the test expects to show up among the current
        // user's fans.
        create(FocusApi::class.java).handleFocus(loginAs("13800000004").token, major("collectId" to 20001, "collectType" to 3, "action" to 1)).blockingFirst()
        // loginAs replaced the stored login, so the first user is put back before the refresh.
        storeLogin(me)
        fans.findViewById<SpringView>(R.id.sv_fans_refresh).pull()
        waitUntil { rv.count() == 3 }
        val followed = list(FollowedActivity::class.java, "1")
        waitUntil { followed.get().findViewById<RecyclerView>(R.id.rv_followed).count() == 1 }
        // Pausing the followed screen lets the test check that it reloads on resume.
        followed.pause()
        val button = profile(20002, "旅行日记")
        waitUntil { button.text == "已关注" }
        button.performClick()
        waitUntil { button.text == "+ 关注" }
        val v = followed.resume().get().v
        // After resume the list was asked for again: the title reads 0 and the page shows EMPTY.
        assertEquals("关注(0)" to EMPTY, v.text(R.id.tv_title_name) to v.findViewById<MultiStateView>(R.id.multi_state_view_followed).viewState)
    }

    @Test
    fun editInfoRefusesWhatItRefusesAndAsksBeforeLeaving() {
        val me = loginAs("13800000002")
        val edit = buildActivity(EditUserInfoActivity::class.java).setup().get()
        fun save(name: String, toast: String) {
            edit.tap(R.id.tv_nick_name); type(R.id.et_nick_name, name)
            edit.tap(R.id.btn_sure)
            waitUntil { ShadowToast.getTextOfLatestToast() == toast }
        }
        // Each case must end in its own toast: the name is unchanged, empty, 13 characters against
        // a limit of 12, or the token is refused.
        save("旅行日记", "修改后才能提交")
        save("", "昵称不能为空")
        save("一二三四五六七八九十一二三", "昵称不能超过12个字符")
        storeLogin(me.copy(token = "bad"))
        save("新名字", "更新失败,请先登录")
        // None of the refused saves changed the stored user.
        assertEquals("旅行日记", stored().userName)
        edit.tap(R.id.iv_title_back)
        // Back with unsaved edits only asks for confirmation; the screen closes once the user
        // confirms.
        assertFalse(edit.isFinishing)
        tapDialog(R.id.tv_confirm_sure)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun editInfoAvatarTapOffersTheAlbumWhichStartsThePicker() {
        loginAs("13800000002")
        val edit = buildActivity(EditUserInfoActivity::class.java).setup().get()
        edit.tap(R.id.iv_user_header)
        assertTrue(dialog() is OptionDialog && dialog().isShowing)
        tapDialog(R.id.tv_album)
        val picker = shadowOf(edit).nextStartedActivityForResult
        // The album option starts the picker for a result, with the request code as given.
        assertEquals(MatisseImageActivity::class.java.name to 9162, picker.intent.component!!.className to picker.requestCode)
    }

    @Test
    fun listsShowErrorThenRetryAndEmpty() {
        val me = loginAs("13800000001")
        // A token the server refuses makes the first load fail, which shows ERROR.
        storeLogin(me.copy(token = "bad"))
        val state = list(FansListActivity::class.java, "2").get().findViewById<MultiStateView>(R.id.multi_state_view_fans)
        waitUntil { state.viewState == ERROR }
        storeLogin(me)
        state.getView(ERROR).click(R.id.retry)
        waitUntil { state.viewState == CONTENT }
        // A refresh after a first load fails, then a retry loads again.
        listOf(Triple(list(FansListActivity::class.java, "2").get(), R.id.sv_fans_refresh, R.id.multi_state_view_fans),
            Triple(list(FollowedActivity::class.java, "1").get(), R.id.sv_follow_refresh, R.id.multi_state_view_followed)).forEach { (a, spring, id) ->
            val msv = a.findViewById<MultiStateView>(id)
            // CONTENT is also the state before the first answer, so wait for the rows.
            waitUntil { (a.findViewById<SpringView>(spring).getChildAt(0) as RecyclerView).adapter != null }
            // The refresh is the only request made while offline is true, so it alone fails.
            offline = true
            a.findViewById<SpringView>(spring).pull()
            waitUntil { msv.viewState == ERROR }
            offline = false
            msv.getView(ERROR).click(R.id.retry)
            waitUntil { msv.viewState == CONTENT }
        }
        loginAs("13900000074")
        // A new account follows nobody, so the followed list ends as EMPTY.
        val empty = list(FollowedActivity::class.java, "0").get().findViewById<MultiStateView>(R.id.multi_state_view_followed)
        waitUntil { empty.viewState == EMPTY }
    }

    @Test
    fun videoListPageShowsFailuresAndLoadsOnAfterThem() {
        val user = loginAs("13900000075")
        upload(user, 31)
        val page = MyVideoListFragment().apply { arguments = bundleOf("type" to "作品") }
        val host = buildActivity(FragmentActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rv_my_List)
        val state = page.requireView().findViewById<MultiStateView>(R.id.multi_state_view)
        // Scrolls up a little first, so the scroll to the end counts as a new scroll that asks for
        // more.
        fun more() { rv.scrollBy(0, -100); rv.toEnd() }
        waitUntil { rv.count() == 30 }
        offline = true
        more()
        offline = false
        // Waits until the page counter reads 1, after which the next scroll asks for the same
        // second page again and reaches 31.
        waitUntil { page.page == 1 }
        more()
        waitUntil { rv.count() == 31 }
        offline = true
        // This delete fails offline, and the reload after it also fails, which shows ERROR.
        rv.delete(0)
        // Set by hand so that resume loads the list again from the start.
        page.needReload = true
        host.pause().resume()
        waitUntil { state.viewState == ERROR }
        offline = false
        state.getView(ERROR).click(R.id.retry)
        // The retry loads the first page again: 30 rows, not the 31 loaded before.
        waitUntil { state.viewState == CONTENT && rv.count() == 30 }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun pagesResumeWithNoUserAndDropTheirBusWithTheirView() {
        // A page opened with no user logged in must resume without errors.
        buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, MyProductFragment()).commitNow()
        val id = upload(loginAs("13900000076"), 1, liked = true)[0]
        val fm = buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager
        val works = MyProductFragment().also { fm.beginTransaction().add(android.R.id.content, it).commitNow() }
        val liked = MyLikedFragment().also { fm.beginTransaction().add(android.R.id.content, it).commitNow() }
        waitUntil { works.adapter?.itemCount == 1 && liked.adapter?.itemCount == 1 }
        // Detaching destroys both views, so the two posts arrive at pages with no view, and
        // crashes must stay empty.
        listOf<Fragment>(works, liked).forEach { fm.beginTransaction().detach(it).commitNow() }
        RxBus.getInstance().post(PlayVideoActivity.DeleteVideoEvent(id.toLong()))
        RxBus.getInstance().post(PlayVideoActivity.CollectKey(id.toLong(), 0))
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun likedCellBoundAgainToAWithdrawnVideoOpensNothing() {
        val host = buildActivity(Activity::class.java).setup().get()
        // The same holder is bound to position 0 and then to position 1. The click after that must
        // start no activity.
        val adapter = MyListAdapter(host, arrayListOf(LikeList(videoId = 1, checkStatus = 1), LikeList(videoId = 2)))
        val cell = adapter.onCreateViewHolder(FrameLayout(host), 0)
        adapter.onBindViewHolder(cell, 0)
        adapter.onBindViewHolder(cell, 1)
        cell.itemView.performClick()
        assertNull(host.next())
    }

    @Test
    fun editInfoAvatarFromTheCameraSurvivesARestartAndIsUploadedOnSave() {
        val me = loginAs("13800000002")
        // FileProvider keeps the roots it resolved in an earlier test's files dir; this test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        var c = buildActivity(EditUserInfoActivity::class.java).setup()
        fun camera() = c.get().run { tap(R.id.iv_user_header); tapDialog(R.id.tv_take_photo); shadowOf(this).nextStartedActivityForResult.intent }
        // A cancelled camera leaves nothing to save, so back closes the screen without asking.
        shadowOf(c.get()).receiveResult(camera(), Activity.RESULT_CANCELED, null)
        c.get().tap(R.id.iv_title_back)
        assertTrue(c.get().isFinishing)
        c = buildActivity(EditUserInfoActivity::class.java).setup()
        val shot = camera()
        // The activity is recreated between starting the camera and getting its result, so the
        // photo must survive the restart.
        c.recreate()
        shadowOf(c.get()).receiveResult(shot, Activity.RESULT_OK, null)
        val crop = shadowOf(c.get()).nextStartedActivityForResult.intent
        val out = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The crop's output file needs bytes in it before it is uploaded.
        File(out.path!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(c.get()).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, out))
        c.get().tap(R.id.btn_sure)
        waitUntil { c.get().isFinishing }
        // Result 1002 comes back when the save included a new avatar.
        assertEquals(1002, shadowOf(c.get()).resultCode)
        // The server now holds an avatar path containing this user's id.
        assertTrue(loginAs("13800000002").userPhoto.contains("/media/avatar/${me.userId}_"))
    }
}
