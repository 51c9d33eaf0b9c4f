/*
 * A single Robolectric test of the launch path. Without the privacy flag, SplashActivity starts
 * PrivacyInterceptActivity. With isAgreePrivacy set to true in the default preferences, it starts
 * MainActivity and finishes. MainActivity is then built from that same intent and checked for five
 * bottom tabs, pager page 0 and a resumed IndexFragment.
 */
package com.cylara.app

import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.ui.main.activity.MainActivity
import com.pridador.video.ui.main.fragment.IndexFragment
import com.pridador.video.ui.other.PrivacyInterceptActivity
import com.pridador.video.ui.other.SplashActivity
import me.majiajie.pagerbottomtabstrip.PageNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherLeadsToMainWithFiveTabs() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(PrivacyInterceptActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)

        // commit writes before returning, so the second splash reads the flag.
        MeiShiApplication.instance.getSharedPreferences("com.cylara.app_preferences", 0).edit().putBoolean("isAgreePrivacy", true).commit()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intent = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Idling runs the posted work, including the splash finishing and the fragments resuming.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(again.isFinishing)
        assertEquals(5, main.findViewById<PageNavigationView>(R.id.tab).childCount)
        val pager = main.findViewById<ViewPager>(R.id.vp_viewpager)
        assertEquals(0, pager.currentItem)
        // The home content page counts only once its fragment has reached the resumed state.
        assertTrue(main.supportFragmentManager.fragments.any { it is IndexFragment && it.isResumed })
    }
}
