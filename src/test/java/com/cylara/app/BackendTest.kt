package com.cylara.app

import android.os.Looper
import android.util.Base64
import base.common.api.account.AccountApi
import base.common.util.crypto.Signer
import com.pridador.http.PostJsonBodyBuilder
import com.google.gson.Gson
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.UserInfo
import common.core.net.ServiceLocator
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Test support: the stand-in backend on a free port of 127.0.0.1 with the app pointed at it. */
abstract class BackendTest {
    lateinit var server: StandInServer
    private val out = ByteArrayOutputStream()
    private val stdout = System.out

    @Before
    fun startServer() {
        System.setOut(PrintStream(TeeStream(stdout, out), true))
        server = StandInServer.start(0)
        ServiceLocator.baseUrl = "http://127.0.0.1:${server.port()}/"
    }

    @After
    fun stopServer() {
        server.stop()
        System.setOut(stdout)
    }

    /** Runs the main looper until [done] holds (answers arrive on io threads and come back to it). */
    fun waitUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** What the stand-in printed so far. */
    fun log(): String = out.toString()

    /** The code the stand-in logged for [phone], as a user reads it off the SMS. */
    fun smsCode(phone: String): String =
        Regex("SMS code for $phone: (\\d+)").findAll(log()).last().groupValues[1]

    /** Stores a logged-in user as the login screen does. */
    fun storeLogin(user: UserInfo) {
        MeiShiApplication.instance.getSharedPreferences("userInfo", 0).edit()
            .putString("userToken", user.token).putString("userInfo", Gson().toJson(user))
            .putLong("userAuid", user.auid ?: -1L).putString("userPhoneNumber", user.phoneNumber).commit()
    }

    /** A user of the stand-in, logged in the way the login screen does it, and stored. */
    fun loginAs(phone: String): UserInfo {
        val api = ServiceLocator.create(AccountApi::class.java)
        val uuid = Base64.encodeToString("acmevideo_${phone}_0_acmevideo".toByteArray(), Base64.NO_WRAP)
        api.sendSmsCode(uuid, PostJsonBodyBuilder().add("major", hashMapOf("type" to 0, "signature" to Signer.sign("acmevideo#$phone#0#acmevideo"))).build()).blockingFirst()
        val major = hashMapOf<String, Any>("phoneNumber" to phone, "smCode" to smsCode(phone), "openId" to "", "type" to 0)
        return api.bindPhone(PostJsonBodyBuilder().add("major", major).build()).blockingFirst().data!!.also { storeLogin(it) }
    }

    private class TeeStream(val a: java.io.OutputStream, val b: java.io.OutputStream) : java.io.OutputStream() {
        override fun write(c: Int) { a.write(c); b.write(c) }
    }
}
