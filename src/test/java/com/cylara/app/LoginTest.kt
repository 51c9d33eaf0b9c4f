/*
 * Exercises the phone-and-code login screen against the backend. A correct code finishes the
 * screen, posts the user on the bus and writes it to preferences. A wrong code only shows a toast,
 * and an empty or malformed phone number is refused before any request. The tests wait until the
 * backend log mentions a code for the phone, then take that code with smsCode.
 */
package com.cylara.app

import android.widget.EditText
import app.core.base.bus.RxBus
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.other.BindPhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import com.pridador.video.ui.other.BindPhoneActivity as LoginActivity

@RunWith(RobolectricTestRunner::class)
class LoginTest : BackendTest() {
    /**
     * A getter rather than a stored value, so each access goes to the application instance of the
     * running test.
     */
    private val prefs get() = MeiShiApplication.instance.getSharedPreferences("userInfo", 0)

    private fun openLogin(): BindPhoneActivity {
        // The screen is started through its own start helper from a plain host, so the test builds
        // it from the exact intent the app produces, extras included.
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        LoginActivity.start(host)
        val intent = org.robolectric.Shadows.shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(BindPhoneActivity::class.java, intent).setup().get()
    }

    private fun BindPhoneActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun loginWithTheCodeStoresTheUserAndTellsTheApp() {
        // Subscribed before the login so the posted user is recorded. test() keeps every emitted
        // value for the single() check below.
        val posted = RxBus.getInstance().toObservable(UserInfo::class.java).test()
        val login = openLogin()
        login.type(R.id.et_phone, "13900000001")
        login.findViewById<android.view.View>(R.id.tv_time_sms).performClick()
        // The code request runs asynchronously, and this log line shows the server issued the code
        // before it is read.
        waitUntil { Regex("SMS code for 13900000001").containsMatchIn(log()) }
        login.type(R.id.et_sms_code, smsCode("13900000001"))
        login.findViewById<android.view.View>(R.id.bt_login).performClick()
        waitUntil { login.isFinishing }

        // single() also fails if the login posted the user more than once.
        val user = posted.values().single()
        assertEquals("13900000001", user.phoneNumber)
        assertEquals(user.token, prefs.getString("userToken", ""))
        assertEquals("13900000001", prefs.getString("userPhoneNumber", ""))
        assertEquals(user.auid, prefs.getLong("userAuid", -1))
        assertTrue(prefs.getString("userInfo", "")!!.contains(user.token))
    }

    @Test
    fun wrongCodeShowsTheErrorAndStoresNothing() {
        val login = openLogin()
        login.type(R.id.et_phone, "13900000002")
        login.findViewById<android.view.View>(R.id.tv_time_sms).performClick()
        waitUntil { Regex("SMS code for 13900000002").containsMatchIn(log()) }
        // Chooses a code that is sure to differ from the real one, whatever it is.
        login.type(R.id.et_sms_code, if (smsCode("13900000002") == "000000") "111111" else "000000")
        login.findViewById<android.view.View>(R.id.bt_login).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(login.isFinishing)
        assertEquals("", prefs.getString("userToken", ""))
    }

    @Test
    fun emptyOrMalformedPhoneIsRefusedWithoutARequest() {
        val login = openLogin()
        login.findViewById<android.view.View>(R.id.tv_time_sms).performClick()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.type(R.id.et_phone, "2390000000")
        login.findViewById<android.view.View>(R.id.tv_time_sms).performClick()
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        // A short real-time wait gives any stray request time to reach the log, so its absence
        // means none was sent.
        Thread.sleep(200)
        assertFalse(log().contains("SMS code"))
    }
}
