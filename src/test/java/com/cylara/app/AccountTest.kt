/*
 * Robolectric tests that drive the account screens against the server BackendTest starts. They
 * cover the account page with its phone and WeChat rows, changing the phone by checking the old
 * number and binding a new one, and closing the account. Each test logs in a fresh phone number
 * through the API and opens screens with start or opened, so closeScreens can destroy them.
 * Results are read from views, toasts, stored preferences and direct AccountApi calls.
 * Computation-scheduler work runs on a TestScheduler, so countdowns move only through tick or
 * triggerActions. Network answers arrive on real threads and are awaited with waitUntil.
 */
package com.cylara.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.viewpager.widget.ViewPager
import app.common.video.ui.dialog.ConfirmDialog
import app.core.base.bus.RxBus
import base.common.api.account.AccountApi
import com.cylara.app.wxapi.WXEntryActivity
import com.google.gson.Gson
import com.pridador.baselib.view.RoundBackGround
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.*
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.my.activity.AccountManageActivity
import com.pridador.video.ui.other.*
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import support.app.video.ui.dialog.LogoutAccountDialog
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AccountTest : BackendTest() {
    private val clock = TestScheduler() // the countdowns and click throttles run on it
    /**
     * Every controller opened through start is kept here so that closeScreens can destroy it.
     */
    private val screens = ArrayList<ActivityController<*>>()
    /**
     * A getter rather than a stored value, so each access goes through MeiShiApplication.instance
     * as it is at that moment.
     */
    private val prefs get() = MeiShiApplication.instance.getSharedPreferences("userInfo", 0)
    private val api get() = ServiceLocator.create(AccountApi::class.java)

    /**
     * Every request for the computation scheduler gets clock, so timers created there wait for
     * tick.
     */
    @Before
    fun useClock() = RxJavaPlugins.setComputationSchedulerHandler { clock }

    // A screen left open would still hear the bus in the next test.
    @After
    fun closeScreens() {
        // Reversed so that a screen is torn down before the screen that opened it.
        screens.reversed().forEach { it.pause().stop().destroy() }
        // A null handler gives back the default computation scheduler for later tests.
        RxJavaPlugins.setComputationSchedulerHandler(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Advancing the clock only queues results on the main looper, so idle runs them before the
     * next assertion.
     */
    private fun tick(seconds: Long) = clock.advanceTimeBy(seconds, SECONDS).also { idle() }
    /**
     * setup takes the activity through create, start and resume until it is visible, and the
     * controller is recorded for teardown.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null) = buildActivity(type, intent).setup().also { screens.add(it) }.get()
    private inline fun <reified T : Activity> Activity.opened(): T {
        // Fails unless this activity's next started intent targets T. A null intent fails too,
        // because the class name is then null.
        val next = shadowOf(this).nextStartedActivity
        assertEquals(T::class.java.name, next?.component?.className)
        // T is started with that exact intent, so its extras carry over.
        return start(T::class.java, next)
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * performClick runs the listener at once, and idle then drains whatever the listener posted.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Activity.enabled(id: Int) = findViewById<View>(id).isEnabled
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun awaitToast(text: String) = waitUntil { toast() == text }
    /**
     * Picks the last shown T that is still showing, so dialogs dismissed earlier in the test are
     * skipped. last throws NoSuchElementException when none is showing.
     */
    private inline fun <reified T : Dialog> dialog() = ShadowDialog.getShownDialogs().filterIsInstance<T>().last { it.isShowing }
    private inline fun <reified T : Dialog> tapDialog(id: Int) = dialog<T>().findViewById<View>(id).performClick().also { idle() }
    /**
     * Parses the UserInfo JSON that storeLogin and the app save under the userInfo key.
     */
    private fun stored() = Gson().fromJson(prefs.getString("userInfo", ""), UserInfo::class.java)
    /**
     * Asks the server directly rather than through a screen. A null userName means no WeChat
     * account is bound.
     */
    private fun wechatOf(user: UserInfo) = api.getThirdInfo(user.token).blockingFirst().data?.userName
    /**
     * The WeChat endpoints take a body whose major entry is a map holding the code.
     */
    private fun code(code: String) = PostJsonBodyBuilder().add("major", mapOf("code" to code)).build()
    private fun wxName(code: String) = api.getWxUserInfo(code(code)).blockingFirst().data!!.nickname
    private fun bindWechat(user: UserInfo, code: String) = api.bindWechat(user.token, code(code)).blockingFirst()
    /**
     * Returns a six-digit code that always differs from code: 000000, or 111111 when code is
     * itself 000000.
     */
    private fun wrong(code: String) = if (code == "000000") "111111" else "000000"

    /** Taps 获取验证码 and returns the code the server sent to [phone]. */
    private fun Activity.codeFor(phone: String): String {
        // Counts the codes already logged for phone. split yields one piece more than there are
        // matches, so two earlier codes give 3.
        val sent = log().split("SMS code for $phone:").size
        tap(R.id.tv_time_sms)
        // Waits for a new log entry, so smsCode reads this request's code and not an older one.
        waitUntil { log().split("SMS code for $phone:").size > sent }
        return smsCode(phone)
    }

    /** The send-code button counts down from 60 once the server has sent the code, and frees itself at 0. */
    private fun Activity.countsDown() {
        // The countdown starts only after the server answers. Each poll therefore also fires the
        // clock's due actions, until the label reaches 60.
        waitUntil { clock.triggerActions(); text(R.id.tv_time_sms) == "重新发送(60)" }
        assertFalse(enabled(R.id.tv_time_sms))
        tick(1)
        assertEquals("重新发送(59)", text(R.id.tv_time_sms))
        // 1 + 59 = 60 seconds in all: the label returns to its first text and the button is
        // enabled again.
        tick(59)
        assertEquals("获取验证码", text(R.id.tv_time_sms))
        assertTrue(enabled(R.id.tv_time_sms))
    }

    private fun openAccount(): AccountManageActivity {
        // A plain Activity acts as the launcher, so the intent from startWith can be caught by
        // opened.
        val host = start(Activity::class.java)
        AccountManageActivity.startWith(host)
        return host.opened()
    }

    @Test
    fun accountShowsThePhoneAndTheBoundWechatAndUnbindsAfterAsking() {
        val user = loginAs("13700000001")
        // The binding is made through the API before the screen opens, so the row has to fetch the
        // name from the server.
        bindWechat(user, "wx-a")
        val account = openAccount()
        // The phone row keeps the first three and the last four digits and masks the rest:
        // 13700000001 becomes 137****0001.
        assertEquals("137****0001", account.text(R.id.tv_phone_number))
        waitUntil { account.text(R.id.tv_wechat_name) == wxName("wx-a") }

        account.tap(R.id.layout_phone)
        // Only the start of VerifyPhoneActivity is checked here, because
        // changingThePhoneChecksTheOldOneThenBindsTheNewOne covers that flow.
        assertEquals(VerifyPhoneActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)

        account.tap(R.id.layout_wei_chat)
        assertEquals("您是否要解除绑定,解除后微信将无法登录", dialog<ConfirmDialog>().findViewById<TextView>(R.id.tv_confirm_content).text.toString())
        tapDialog<ConfirmDialog>(R.id.tv_confirm_sure)
        awaitToast("解除绑定成功")
        assertEquals("点击绑定", account.text(R.id.tv_wechat_name))
        // A null userName from the server confirms that the unbind reached it, not just the row's
        // label.
        assertNull(wechatOf(user))
        account.tap(R.id.layout_wei_chat) // unbound now: the row asks WeChat, which is not installed here
        assertEquals("请安装微信", toast())
    }

    @Test
    fun wechatRowWithoutWechatToastsAndWechatsAnswerBindsIt() {
        val user = loginAs("13700000002")
        val account = openAccount()
        // Waits until the row has a click listener, because a tap before that would not reach the
        // screen's handler.
        waitUntil { account.findViewById<View>(R.id.layout_wei_chat).hasOnClickListeners() }
        assertEquals("点击绑定", account.text(R.id.tv_wechat_name))
        account.tap(R.id.layout_wei_chat)
        assertEquals("请安装微信", toast())

        // WeChat's answer to the authorization, sent the SDK's way: it opens <application id>.wxapi.WXEntryActivity.
        fun answer(code: String, errCode: Int) {
            // The answer is a SendAuth.Resp written into a Bundle, tagged with the SDK's message
            // token so that the entry activity accepts it.
            val resp = Bundle().also { SendAuth.Resp().apply { this.code = code; this.errCode = errCode }.toBundle(it) }
            resp.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            MMessageActV2.send(account, MMessageActV2.Args().apply { targetPkgName = account.packageName; content = "weixin://sendresp"; bundle = resp })
            // WXEntryActivity handles each answer and finishes itself, whether the answer is a
            // refusal or a success.
            assertTrue(account.opened<WXEntryActivity>().isFinishing)
        }
        // Subscribed before both answers, so it catches only the WXBean posts. The refused answer
        // must post nothing.
        val posted = RxBus.getInstance().toObservable(WXBean::class.java).test()
        answer("wx-denied", BaseResp.ErrCode.ERR_AUTH_DENIED)
        answer("wx-b", BaseResp.ErrCode.ERR_OK)
        assertEquals(listOf("wx-b"), posted.values().map { it.getCode() })
        posted.dispose()
        awaitToast("绑定成功")
        assertEquals(wxName("wx-b"), account.text(R.id.tv_wechat_name))
        assertEquals(wxName("wx-b"), wechatOf(user))
    }

    @Test
    fun wechatErrorsAndACancelledQuestionLeaveTheBindingAsItIs() {
        // Another account binds wx-taken first, so this user binding it later must fail.
        bindWechat(loginAs("13700000003"), "wx-taken")
        val user = loginAs("13700000004")
        bindWechat(user, "wx-c")
        val name = wxName("wx-c")
        val account = openAccount()
        waitUntil { account.text(R.id.tv_wechat_name) == name }
        account.tap(R.id.layout_wei_chat)
        // Cancel leaves the server's binding as it is.
        tapDialog<ConfirmDialog>(R.id.tv_confirm_cancel)
        assertEquals(name, wechatOf(user))

        api.unbindWechat(user.token).blockingFirst() // unbound elsewhere meanwhile
        account.tap(R.id.layout_wei_chat)
        tapDialog<ConfirmDialog>(R.id.tv_confirm_sure)
        awaitToast("未绑定微信")
        // After the server refuses the unbind, the row keeps the old name instead of switching to
        // 点击绑定.
        assertEquals(name, account.text(R.id.tv_wechat_name))

        // Posts the bus event straight away, without going through the SDK, to start a bind with a
        // code that is already taken.
        RxBus.getInstance().post(WXBean("wx-taken"))
        awaitToast("该微信已绑定其他账号")
        // The earlier unbind stands, and the failed bind adds nothing.
        assertNull(wechatOf(user))
    }

    @Test
    fun changingThePhoneChecksTheOldOneThenBindsTheNewOne() {
        val user = loginAs("13700000005")
        // Built directly rather than through openAccount, so that its controller is kept and can
        // be paused and resumed later.
        val controller = buildActivity(AccountManageActivity::class.java).setup().also { screens.add(it) }
        val verify = controller.get().apply { tap(R.id.layout_phone) }.opened<VerifyPhoneActivity>()
        // The verify screen fills in the current number, masked.
        assertEquals("137****0005", verify.text(R.id.et_phone_num))
        // bt_sure stays disabled until a code has been typed.
        assertFalse(verify.enabled(R.id.bt_sure))
        val code = verify.codeFor("13700000005")
        verify.countsDown()
        verify.type(R.id.et_sms_code, code)
        assertTrue(verify.enabled(R.id.bt_sure))
        verify.tap(R.id.bt_sure)
        // Success finishes the verify screen, which has also started BindNewPhoneActivity.
        waitUntil { verify.isFinishing }

        val bind = verify.opened<BindNewPhoneActivity>()
        bind.type(R.id.et_phone_num, "13700000006")
        val newCode = bind.codeFor("13700000006")
        bind.countsDown()
        bind.type(R.id.et_sms_code, newCode)
        assertTrue(bind.enabled(R.id.bt_sure))
        bind.tap(R.id.bt_sure)
        waitUntil { bind.isFinishing }
        assertEquals("绑定完成", toast())
        // The stored user now carries the new number and keeps the same token.
        assertEquals("13700000006" to user.token, stored().run { phoneNumber to token })
        // Pausing and resuming makes the account screen show the number again, now the new one.
        controller.pause().resume()
        assertEquals("137****0006", controller.get().text(R.id.tv_phone_number))
        // Logging in with the new number reaches the same user id, so the number was moved and no
        // new user was made.
        assertEquals(user.userId, loginAs("13700000006").userId)
    }

    @Test
    fun phoneChecksAndWrongCodesKeepTheOldPhone() {
        // This login only creates an account that owns 13700000007, used below as a number that is
        // already taken.
        loginAs("13700000007")
        val user = loginAs("13700000008")
        val verify = start(VerifyPhoneActivity::class.java)
        val code = verify.codeFor("13700000008")
        verify.type(R.id.et_sms_code, wrong(code))
        verify.tap(R.id.bt_sure)
        awaitToast("验证码错误")
        assertFalse(verify.isFinishing)
        // After the failed check the button is enabled again, so the user can retry.
        assertTrue(verify.enabled(R.id.bt_sure))

        val bind = start(BindNewPhoneActivity::class.java)
        bind.tap(R.id.tv_time_sms)
        assertEquals("请输入手机号", toast())
        // A number one digit short and a number starting with 2 both get the format toast without
        // any network wait.
        for (bad in listOf("1370000000", "23700000009")) {
            bind.type(R.id.et_phone_num, bad)
            bind.tap(R.id.tv_time_sms)
            assertEquals("请输入正确的手机号", toast())
        }
        // A code is typed first, so the tap reaches the same-number check. That check also answers
        // without a network wait.
        bind.type(R.id.et_sms_code, "123456")
        bind.type(R.id.et_phone_num, "13700000008")
        bind.tap(R.id.bt_sure)
        assertEquals("该号码为原手机号,换个试试", toast())
        bind.type(R.id.et_phone_num, "13700000007")
        bind.type(R.id.et_sms_code, bind.codeFor("13700000007"))
        bind.tap(R.id.bt_sure)
        awaitToast("该手机号已绑定其他账号")
        assertFalse(bind.isFinishing)
        // The stored number and the server account both still belong to 13700000008.
        assertEquals("13700000008", stored().phoneNumber)
        assertEquals(user.userId, loginAs("13700000008").userId)
    }

    @Test
    fun closingTheAccountCancelsItOnTheServerAndSignsOut() {
        val user = loginAs("13700000010")
        val main = start(MainActivity::class.java)
        // Moves to the last of the five pages, so the test can check later that closing the
        // account returns to page 0.
        main.findViewById<ViewPager>(R.id.vp_viewpager).currentItem = 4
        // Subscribed before the flow starts, so that exactly one LogoutUser post is seen.
        val posted = RxBus.getInstance().toObservable(LogoutUser::class.java).test()
        LogoutExplainActivity.launch(main)
        val explain = main.opened<LogoutExplainActivity>()
        val button = explain.findViewById<RoundBackGround>(R.id.btn_sure)
        fun state() = button.textView.text.toString() to button.isEnabled
        // The close button starts at 5 and disabled. Polling fires the clock's due actions until
        // that first label shows.
        waitUntil { clock.triggerActions(); state() == "注销(5)" to false }
        // 4 seconds leave 1 on the label, and the fifth second enables the button and drops the
        // number.
        tick(4)
        assertEquals("注销(1)" to false, state())
        tick(1)
        assertEquals("注销" to true, state())

        explain.tap(R.id.btn_sure)
        tapDialog<LogoutAccountDialog>(R.id.tv_confirm)
        val sure = explain.opened<LogoutSureActivity>()
        sure.type(R.id.et_phone, "13700000010")
        sure.type(R.id.et_sms_code, sure.codeFor("13700000010"))
        sure.countsDown()
        sure.tap(R.id.bt_login)
        waitUntil { sure.isFinishing }

        assertEquals("您的账号已注销", toast())
        // Both the token and the stored user are removed, so each read falls back to its default.
        assertEquals("", prefs.getString("userToken", ""))
        assertEquals("", prefs.getString("userInfo", ""))
        assertEquals(1, posted.values().size)
        assertTrue(explain.isFinishing)
        assertEquals(0, main.findViewById<ViewPager>(R.id.vp_viewpager).currentItem)
        // The old token is rejected with retCode -1.
        assertEquals(-1, api.getThirdInfo(user.token).blockingFirst().retCode)
        // Logging in again with the same number yields a different user id, so the account itself
        // was removed and not just signed out.
        assertNotEquals(user.userId, loginAs("13700000010").userId)
    }

    @Test
    fun closingChecksThePhoneAndCodeAndKeepsTheAccountOnFailure() {
        loginAs("13700000011")
        val user = loginAs("13700000012")
        val explain = start(LogoutExplainActivity::class.java)
        waitUntil { clock.triggerActions(); explain.findViewById<RoundBackGround>(R.id.btn_sure).textView.text.toString() == "注销(5)" }
        // The countdown is run out without checking its labels, which
        // closingTheAccountCancelsItOnTheServerAndSignsOut already covers.
        tick(5)
        explain.tap(R.id.btn_sure)
        tapDialog<LogoutAccountDialog>(R.id.tv_cancel)
        // Cancel starts no screen.
        assertNull(shadowOf(explain).nextStartedActivity)

        val sure = start(LogoutSureActivity::class.java)
        // Advances the clock a second so that the button's click throttle lets the next tap
        // through. The toasts are reset so that awaitToast cannot match an old one.
        fun confirm(expect: String) { tick(1); ShadowToast.reset(); sure.tap(R.id.bt_login); awaitToast(expect) }
        sure.tap(R.id.tv_time_sms)
        assertEquals("请输入手机号", toast())
        // Confirming with no phone shows the same message as asking for a code without one.
        confirm("请输入手机号")
        sure.type(R.id.et_phone, "23700000012")
        sure.tap(R.id.tv_time_sms)
        assertEquals("请输入正确的手机号", toast())
        confirm("请输入正确的手机号")
        sure.type(R.id.et_phone, "13700000012")
        confirm("请输入验证码")
        // The right phone with a wrong code is refused.
        sure.type(R.id.et_sms_code, wrong(sure.codeFor("13700000012")))
        confirm("注销失败")
        sure.type(R.id.et_phone, "13700000011") // another account's phone, with its own code
        sure.type(R.id.et_sms_code, sure.codeFor("13700000011"))
        confirm("注销失败")
        assertFalse(sure.isFinishing)
        // After every failure the token is still stored, and the same user id still logs in.
        assertEquals(user.token, prefs.getString("userToken", ""))
        assertEquals(user.userId, loginAs("13700000012").userId)
    }
}
