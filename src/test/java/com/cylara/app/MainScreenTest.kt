/*
 * Covers the main activity and the start-up chain that reaches it. That chain includes consent
 * from the splash screen, bottom-tab routing and login gating, the unread badge, the dialogs the
 * server drives, channel reporting, exit confirmation and the storage-permission path. Tests seed
 * server state through API calls, and through reflection into the server's db object where no
 * endpoint reaches it. They drive the UI through views, find dialogs through ShadowDialog, and
 * read started intents back from Robolectric shadows. The update checker is a process-wide
 * singleton, so it is cleared before every test.
 */
package com.cylara.app

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.*
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED as DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED as GRANTED
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.*
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.core.base.bus.RxBus
import app.core.video.api.ApiService
import app.message.MessageFragment
import app.shared.video.api.MainApi
import com.app.video.ui.dialog.*
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.LogoutUser
import com.pridador.video.ui.channel.ChannelFragment
import com.pridador.video.ui.customview.*
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.main.fragment.IndexFragment
import com.pridador.video.ui.main.viewmodel.MainViewModel
import com.pridador.video.ui.message.MessageDetailActivity
import com.pridador.video.ui.my.fragment.MyFragment
import com.pridador.video.ui.other.*
import com.pridador.video.ui.task.TaskFragment
import com.pridador.video.upgrade.UpdateManger
import common.core.net.ServiceLocator
import me.majiajie.pagerbottomtabstrip.PageNavigationView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : BackendTest() {
    /**
     * The default preferences file for the app's package, where the consent flag and the
     * channel-report flag live.
     */
    private val prefs get() = MeiShiApplication.instance.getSharedPreferences("com.cylara.app_preferences", 0)
    /**
     * Ad codes that both the coin dialog and the exit dialog must report, in this order.
     */
    private val ads = listOf("pangle", "gdt", "mimo", "hw", "ks")

    @Before
    fun forgetEarlierUpdateCheck() {
        // One checker per process: a check left open by an earlier test would make this test's screen skip its own.
        UpdateManger::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.tab(i: Int) = findViewById<PageNavigationView>(R.id.tab).getChildAt(i)
    /**
     * Text tabs take the click on their root layout. Any other tab must be an OnlyIconItemView,
     * whose first child takes the click.
     */
    private fun MainActivity.tap(i: Int) = (tab(i) as? OnlyTextTab)?.layoutRoot?.performClick() ?: (tab(i) as OnlyIconItemView).getChildAt(0).performClick()
    /**
     * Exactly one fragment must be resumed, and single() fails when the pager leaves none or
     * several resumed.
     */
    private fun MainActivity.shownPage() = supportFragmentManager.fragments.single { it.isResumed }.javaClass
    private fun MainActivity.badge() = tab(3).findViewById<TextView>(R.id.tv_tab_badge)
    /**
     * nextStartedActivity removes the intent it returns, so each call sees only activities started
     * since the previous read.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className
    /**
     * Formats the started activity as its simple class name plus one string extra, as in
     * WebViewActivity followed by the page title. It throws when nothing was started.
     */
    private fun opened(a: Activity, extra: String = "url") = shadowOf(a).nextStartedActivity.let { "${it.component!!.className.substringAfterLast('.')} ${it.getStringExtra(extra)}" }
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Dismissed dialogs stay in ShadowDialog's list, hence the isShowing filter. The last one
     * still showing wins.
     */
    private inline fun <reified T : Dialog> shown() = ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing }
    private inline fun <reified T : Dialog> awaitDialog(): T { waitUntil { shown<T>() != null }; return shown<T>()!! }

    // The stand-in's state, where no endpoint sets or shows it.
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
    /**
     * Reads the server's private db field, then a named field inside it. The object returned is
     * live, so edits change what the endpoints answer next.
     */
    private fun db(name: String): Any = field(server, "db").get(server).let { field(it, name).get(it) }
    private fun set(o: Any, name: String, v: Any) = field(o, name).set(o, v)
    /**
     * Tests wait for this status to reach 0 after acting on the dialog, which shows the server
     * recorded the action.
     */
    private fun carveUpStatus(token: String) = ServiceLocator.create(MainApi::class.java).getCarveUpInfo(token).blockingFirst().data!!.showStatus

    @Test
    fun firstRunAsksForConsentThenOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // On a first run the splash starts the consent screen, and that intent builds the next
        // activity.
        val consent = Robolectric.buildActivity(PrivacyInterceptActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val content = consent.findViewById<TextView>(R.id.tv_content)
        val text = content.text as Spanned
        for ((title, page) in listOf("《美视用户服务协议》" to "用户服务协议", "《美视隐私权政策》" to "隐私保护政策")) {
            // Each bracketed title carries one clickable span over its first character. Clicking
            // it opens a web page whose title extra names the document.
            text.getSpans(text.indexOf(title), text.indexOf(title) + 1, ClickableSpan::class.java).single().onClick(content)
            assertEquals("WebViewActivity $page", opened(consent, "title"))
        }
        consent.findViewById<View>(R.id.tv_disagree_privacy).performClick()
        assertEquals("仅在征得您的同意后，\n美视才能为您提供服务。", ShadowToast.getTextOfLatestToast())
        // Refusing keeps the screen open and stores no consent.
        assertFalse(consent.isFinishing || prefs.getBoolean("isAgreePrivacy", false))

        consent.findViewById<View>(R.id.tv_agree_privacy).performClick()
        var main: Intent? = null
        // Agreeing starts the main screen only later, so the wait captures that intent for the
        // checks on its class and its task-clearing flags.
        waitUntil { shadowOf(consent).nextStartedActivity?.also { main = it } != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main!!.flags)
        assertTrue(prefs.getBoolean("isAgreePrivacy", false))
        // Agreeing also stores a device id in the smantifraud preferences.
        assertNotNull(MeiShiApplication.instance.getSharedPreferences("smantifraud", 0).getString("deviceId", null))
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        assertTrue(splash.isFinishing && consent.isFinishing)
    }

    @Test
    fun bottomTabsSelectTheirPagesAndAskForLoginFirst() {
        val main = startMain()
        // Tab 2 has no title view, so only the other four tabs are read.
        val titles = listOf(0, 1, 3, 4).map { main.tab(it).findViewById<TextView>(R.id.tv_tab_title) }
        assertEquals(listOf("首页", "关注", "消息", "我的"), titles.map { it.text.toString() })
        assertEquals(IndexFragment::class.java, main.shownPage())
        main.tap(1)
        assertEquals(ChannelFragment::class.java, main.shownPage())
        // Only the selected tab's title turns white.
        assertEquals(listOf(false, true, false, false), titles.map { it.currentTextColor == Color.WHITE })
        main.tap(4)
        assertEquals(MyFragment::class.java, main.shownPage())
        for (i in listOf(2, 3)) {
            // Signed out, tabs 2 and 3 start the login screen and leave the current page in place.
            main.tap(i)
            assertEquals(BindPhoneActivity::class.java.name, started(main))
            assertEquals(MyFragment::class.java, main.shownPage())
        }
        loginAs("13800000001")
        Thread.sleep(1000) // the 消息 tab takes one tap a second
        main.tap(2)
        assertEquals(TaskFragment::class.java, main.shownPage())
        main.tap(3)
        assertEquals(MessageFragment::class.java, main.shownPage())
        // Signed in, neither tab starts another activity.
        assertNull(started(main))
    }

    @Test
    fun unreadCountShowsOnTheMessageTabUntilLogout() {
        val api = ServiceLocator.create(ApiService::class.java)
        val comment = PostJsonBodyBuilder().add("major", hashMapOf("videoId" to 2, "content" to "好吃")).build()
        val fan = loginAs("13800000002")
        // 100 comments from another account give the viewer 100 unread messages, which the badge
        // caps as 99+.
        repeat(100) { api.postComment(fan.token, comment).blockingFirst() }
        val user = loginAs("13800000001")
        val main = startMain()
        waitUntil { main.badge().visibility == View.VISIBLE }
        assertEquals("99+", main.badge().text.toString())
        api.getInteractList(user.token, PostJsonBodyBuilder().add("major", hashMapOf("pageIndex" to 1)).build()).blockingFirst()
        // Fetching the list marks the messages read on the server, and the bus event makes the
        // main screen recount, which hides the badge at zero.
        RxBus.getInstance().post(MessageDetailActivity.MessageReadEvent())
        waitUntil { main.badge().visibility == View.GONE }
        api.postComment(fan.token, comment).blockingFirst()
        RxBus.getInstance().post(MessageDetailActivity.MessageReadEvent())
        // A single new comment then shows as 1.
        waitUntil { main.badge().text.toString() == "1" && main.badge().visibility == View.VISIBLE }
        main.tap(4)
        RxBus.getInstance().post(LogoutUser(""))
        // Checked right after posting with no wait, so logout must reset the pager to page 0 and
        // hide the badge synchronously.
        assertEquals(0, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_viewpager).currentItem)
        assertEquals(View.GONE, main.badge().visibility)
    }

    @Test
    fun aClosedMainScreenNoLongerHearsLogoutOrMessageReadEvents() {
        loginAs("13800000001")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = c.get()
        // The view model's LiveData is still reachable after the activity is destroyed, so its
        // last value can be compared afterwards.
        val unread = ViewModelProvider(main).get(MainViewModel::class.java).unreadMessageResult
        waitUntil { unread.value != null }
        main.tap(4)
        // A destroyed screen that still listened would move the pager to 0 on logout or publish a
        // recount on a read event.
        c.pause().stop().destroy()
        val last = unread.value
        RxBus.getInstance().post(LogoutUser(""))
        RxBus.getInstance().post(MessageDetailActivity.MessageReadEvent())
        Thread.sleep(500)
        // Real time first for background work, then the looper for what that work posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, main.findViewById<ViewPager>(R.id.vp_viewpager).currentItem)
        // assertSame fails even if a new but equal value was published.
        assertSame(last, unread.value)
    }

    @Test
    fun startShowsTheOffersTipsAndUpdateFromTheServer() {
        val user = loginAs("13800000001")
        val main = startMain()
        val update = awaitDialog<UpdateTipsDialog>()
        assertEquals("是否升级到1.1.0版本？", update.text(R.id.tv_title))
        // The update dialog appears first, and its button opens the store listing for the app's
        // package.
        update.tap(R.id.tv_update)
        assertEquals("market://details?id=com.cylara.app", shadowOf(main).nextStartedActivity.dataString)

        val carveUp = awaitDialog<CarveUpDialog>()
        // Tapping the offer shows the coin dialog with the ad codes and closes the offer, and the
        // server's showStatus then drops to 0.
        carveUp.tap(R.id.iv_carve_up)
        val coins = awaitDialog<ImageAdDialog>()
        assertEquals("+88 金币", coins.text(R.id.tv_coin))
        assertEquals(ads, coins.adCodes)
        assertFalse(carveUp.isShowing)
        waitUntil { carveUpStatus(user.token) == 0 }

        val scroll = main.findViewById<ViewGroup>(R.id.atv_withdraw_tips)
        waitUntil { main.findViewById<View>(R.id.layout_withdraw_tips).visibility == View.VISIBLE }
        assertEquals("用户138****0001 刚刚提现 0.3 元", (scroll.getChildAt(0) as TextView).text.toString())
        // The withdraw ticker shows one line at a time, and three seconds of looper time advance
        // it to the next entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("用户139****5566 刚刚提现 1 元", (scroll.getChildAt(0) as TextView).text.toString())
        scroll.performClick()
        // The click opens the page with the token and the stored device id as query parameters.
        assertEquals("DeepWebViewActivity https://web.video-app.example/lottery?uToken=${user.token}&deviceModel=${prefs.getString("deviceId", "")}", opened(main))
        main.tap(1)
        // Leaving the first tab hides the tips with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.layout_withdraw_tips).visibility)
    }

    @Test
    fun carveUpAsksForLoginAndOpensItsPageWithTheToken() {
        val main = startMain()
        val dialog = awaitDialog<CarveUpDialog>()
        // Signed out, the offer button starts login, and the dialog stays up until it is closed.
        dialog.tap(R.id.iv_carve_up)
        assertEquals(BindPhoneActivity::class.java.name, started(main))
        dialog.tap(R.id.iv_close)
        assertFalse(dialog.isShowing)

        val carveUp = db("carveUp")
        set(carveUp, "type", 2)
        // The token is joined with & when the link already has a query and with ? otherwise, so
        // /carve?from=app becomes /carve?from=app&uToken=… and /carve becomes /carve?uToken=….
        for ((phone, link, sep) in listOf(Triple("13800000001", "/carve?from=app", "&"), Triple("13800000002", "/carve", "?"))) {
            set(carveUp, "redirectUrl", link)
            val user = loginAs(phone)
            // Posting the user on the bus makes the screen fetch the offer again and reshow the
            // dialog.
            RxBus.getInstance().post(user)
            waitUntil { dialog.isShowing }
            dialog.tap(R.id.iv_carve_up)
            assertEquals("DeepWebViewActivity http://127.0.0.1:${server.port()}$link${sep}uToken=${user.token}", opened(main))
            waitUntil { carveUpStatus(user.token) == 0 }
        }
        val user = loginAs("13800000003")
        RxBus.getInstance().post(user)
        waitUntil { dialog.isShowing }
        dialog.tap(R.id.iv_close)
        // Closing instead of tapping still clears the status on the server and opens nothing.
        waitUntil { carveUpStatus(user.token) == 0 }
        assertNull(started(main))
    }

    @Test
    fun forcedUpdateDownloadsAndNoDialogWithoutANewerVersion() {
        val version = db("version")
        set(version, "type", "force")
        val main = startMain()
        // With the type set to force, the update arrives as an alert that cannot be cancelled, not
        // as the tips dialog.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("1.1.0", shadowOf(dialog).title.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming starts the update service with the download URL and the force flag.
        val service = shadowOf(main).nextStartedService
        assertEquals("com.pridador.video.upgrade.UpdateService", service.component!!.className)
        assertEquals("http://127.0.0.1:${server.port()}/download/app.apk", service.getStringExtra("url"))
        assertTrue(service.getBooleanExtra("is_force", false))

        set(version, "version", "1.0.0")
        startMain()
        // With the server version at 1.0.0 nothing newer exists, so the second start waits for the
        // check to end and then shows no tips dialog.
        waitUntil { !UpdateManger.getInstance(MeiShiApplication.instance).isChecking() }
        assertNull(shown<UpdateTipsDialog>())
        // The latest alert must still be the first one, so no new alert was built.
        assertFalse(dialog.isShowing || ShadowAlertDialog.getLatestAlertDialog() != dialog)
    }

    @Test
    fun laterStartReportsTheChannelOncePerInstallWithTheDeviceIdOfTheFirst() {
        // Screens of earlier tests report 3 s after their start, into this test's preferences.
        Thread.sleep(3500)
        prefs.edit().remove("ReportChannel").putBoolean("isAgreePrivacy", true).commit() // as the first start left them
        // The device id that the report must carry.
        MeiShiApplication.instance.getSharedPreferences("smantifraud", 0).edit().putString("deviceId", "device-1").commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val devices = db("devices") as MutableSet<*>
        // The server's device set records each report, and exactly the stored id must arrive with
        // the flag then set.
        waitUntil { devices.isNotEmpty() }
        assertEquals(setOf("device-1"), devices)
        assertTrue(prefs.getBoolean("ReportChannel", false))
        devices.clear()
        startMain()
        // A second start sends nothing within four seconds, longer than the 3 s delay.
        Thread.sleep(4000)
        assertTrue(devices.isEmpty())
    }

    @Test
    fun backPressAsksBeforeExiting() {
        val main = startMain()
        main.onBackPressed()
        val dialog = awaitDialog<ExitAppDialog>()
        // The ad codes fill in after the dialog shows, so they are awaited.
        waitUntil { dialog.adCodes.isNotEmpty() }
        assertEquals(ads, dialog.adCodes)
        assertEquals(2, ShadowLog.getLogs().count { it.tag == "TTAdNative" && it.msg == "express ad pangle: no ad" }) // this and the coin dialog
        dialog.tap(R.id.tv_cancel)
        // Cancel dismisses the dialog and keeps the activity running.
        assertFalse(dialog.isShowing || main.isFinishing)
        main.onBackPressed()
        dialog.tap(R.id.tv_exit)
        assertTrue(main.isFinishing)
    }

    @Test
    fun storagePermissionDeniedForGoodOpensTheSettings() {
        val main = startMain()
        val perms = arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(1, perms, intArrayOf(GRANTED, GRANTED))
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        // A denial while the rationale can still be shown is not final, so no settings dialog
        // appears.
        main.onRequestPermissionsResult(1, perms, intArrayOf(GRANTED, DENIED))
        assertNull(shown<PermissionSettingDialog>())

        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        // A denial with the rationale flag off counts as denied for good, which shows the settings
        // dialog.
        main.onRequestPermissionsResult(1, perms, intArrayOf(GRANTED, DENIED))
        val dialog = shown<PermissionSettingDialog>()!!
        dialog.tap(R.id.tv_permission_settings)
        // Its button opens this package's app-details settings and closes the dialog.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.cylara.app", settings.dataString)
        assertFalse(dialog.isShowing)
    }
}
