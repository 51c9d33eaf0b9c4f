/*
 * Robolectric tests for two kinds of screen. The first kind is the service-terms screen and the
 * web-view screens it opens: each shows a document title and URL and closes on back, and the deep
 * web view steps back through page history before it finishes. The second is the Weixin share
 * code. For the share tests, a WeChat package with the SDK's expected signature is installed in
 * the fake package manager. The intent each share fires is then decoded back into a
 * SendMessageToWX.Req to inspect the message. Activities under test are launched through their own
 * start helpers from a bare host activity, and the recorded intent is replayed into the built
 * activity.
 */
package com.cylara.app

import android.Manifest.permission.INTERNET
import android.app.Activity
import android.content.pm.*
import android.graphics.*
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.pridador.video.share.sdk.ShareWeixinImpl
import com.pridador.video.ui.my.activity.ServiceItemActivity
import com.pridador.video.ui.other.*
import com.tencent.mm.opensdk.modelmsg.*
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req
import common.core.app.share.model.WeixinShareInfo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class PagesShareTest {
    /**
     * A getter rather than a stored value, so each access reads the application of the currently
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every expected page URL is this prefix plus a path, e.g. site + "user_agreement.html".
     */
    private val site = "http://web.video-app.example/"
    /**
     * Builds a bare host activity and lets start launch from it. It then builds T from the intent
     * Robolectric recorded as next started, so T receives exactly the extras the production start
     * helper put in.
     */
    private inline fun <reified T : Activity> open(start: (Activity) -> Unit): T = Robolectric.buildActivity(Activity::class.java).setup().get()
        .let { start(it); Robolectric.buildActivity(T::class.java, shadowOf(it).nextStartedActivity).setup().get() }
    private fun Activity.title() = findViewById<TextView>(R.id.tv_title_name).text.toString()
    private fun Activity.web() = findViewById<WebView>(R.id.web_view)
    /**
     * Clicks the title bar's back icon, the way a user leaves these screens.
     */
    private fun Activity.back() = findViewById<View>(R.id.iv_title_back).performClick()

    @Test
    fun serviceTermsAndWebPagesShowTheirDocumentTitleAndGoBack() {
        val terms = open<ServiceItemActivity> { ServiceItemActivity.startWith(it) }
        assertEquals("服务条款", terms.title())
        val rows = listOf(R.id.layout_protocol, R.id.layout_item, R.id.layout_community)
        for ((row, doc) in rows.zip(listOf("用户服务协议 user_agreement", "隐私保护政策 privacy_policy", "美视社区管理规定 community_rules"))) {
            terms.findViewById<View>(row).performClick()
            val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(terms).nextStartedActivity).setup().get()
            // Title and loaded URL are compared as one string, so a failure shows both.
            assertEquals(doc.replace(" ", " $site") + ".html", "${web.title()} ${shadowOf(web.web()).lastLoadedUrl}")
            web.back()
            // Only the web page finishes; the terms screen stays open for the next row.
            assertTrue(web.isFinishing)
        }
        terms.back()
        assertTrue(terms.isFinishing)

        val deep = open<DeepWebViewActivity> { DeepWebViewActivity.start(it, "抽奖", "${site}lottery") }
        assertEquals("抽奖 ${site}lottery", "${deep.title()} ${shadowOf(deep.web()).lastLoadedUrl}")
        // Two history entries make the WebView report that it can go back.
        shadowOf(deep.web()).run { pushEntryToHistory(lastLoadedUrl); pushEntryToHistory("${site}rules") } // a link followed
        deep.back()
        // The first back goes back in the WebView history instead of closing, so the page returns
        // to the lottery URL and the activity keeps running.
        assertEquals("false ${site}lottery", "${deep.isFinishing} ${deep.web().originalUrl}")
        deep.back()
        // With no history left, back finishes the activity.
        assertTrue(deep.isFinishing)
    }

    @Test
    fun weixinShareSendsAPageTextOrImageThroughTheSdk() {
        // WeChat installed (the SDK checks its signature), and no INTERNET: the SDK skips its online link check.
        val key = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(key)) })
        // Edits the app's own mutable PackageInfo in place, so later permission lookups made
        // through the package manager no longer see INTERNET.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).run { requestedPermissions = requestedPermissions.filter { it != INTERNET }.toTypedArray() }
        val photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888) // noise: a large JPEG
        // Seed 1 gives the same pixels on every run; OR-ing in 0xFF000000 makes every pixel
        // opaque.
        Random(1).let { r -> for (x in 0 until 400) for (y in 0 until 400) photo.setPixel(x, y, r.nextInt() or 0xFF000000.toInt()) }
        // Runs one share, then rebuilds the request from the outgoing intent's extras. It checks
        // the scene and the transaction prefix, which names the message kind, and returns the
        // message.
        fun sent(info: WeixinShareInfo, scene: Int, kind: String): WXMediaMessage {
            ShareWeixinImpl().share(info, scene)
            val intent = shadowOf(app).nextStartedActivity // to WeChat
            assertEquals("com.tencent.mm", intent.component!!.packageName)
            val req = Req(intent.extras)
            assertTrue(req.scene == scene && req.transaction.startsWith(kind))
            return req.message
        }
        fun ByteArray.width() = BitmapFactory.decodeByteArray(this, 0, size).width
        val url = "${site}v/1"

        // Title, URL, description and photo together give a webpage message in the timeline scene.
        val page = sent(WeixinShareInfo("新视频", url, "来看看", photo), Req.WXSceneTimeline, "webpage")
        assertEquals("$url 新视频 来看看", "${(page.mediaObject as WXWebpageObject).webpageUrl} ${page.title} ${page.description}")
        // The thumbnail stays under 32768 bytes yet decodes 400 px wide, and the caller's bitmap
        // is still usable afterwards.
        assertTrue(page.thumbData.size < 32768 && page.thumbData.width() == 400 && !photo.isRecycled)
        // With a null description, the result is a text message whose text and description are
        // both the title.
        val text = sent(WeixinShareInfo("新视频", url, null, photo), Req.WXSceneSession, "text")
        assertEquals("新视频 新视频", "${(text.mediaObject as WXTextObject).text} ${text.description}")
        // With only a photo, the result is an image message carrying the full 400 px image.
        val image = sent(WeixinShareInfo(null, null, null, photo), Req.WXSceneSession, "imgM")
        assertEquals(400, (image.mediaObject as WXImageObject).imageData.width())
    }
}
