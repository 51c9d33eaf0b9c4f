/*
 * Tests the video player screen and its comment dialogs against the backend set up by BackendTest.
 * Each test logs in through loginAs, drives the UI, and uses waitUntil to wait for background
 * requests. It then cross-checks the result through direct API calls built with major(). The
 * file-level helpers find controls inside the player item shown at a given page, read the drawable
 * a TextView shows above its text, and collect every text in a view tree. Together the tests cover
 * which list each set of intent extras loads, paging and the no-more footer, playback across the
 * lifecycle, like/follow/delete, redirects to login, and posting, liking, deleting and paging
 * comments and replies.
 */
package com.cylara.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.core.base.bus.RxBus
import app.core.video.api.ApiService
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.MainTabData
import com.pridador.video.bean.UserInfo
import com.pridador.video.ui.customview.CommentChildDialog
import com.pridador.video.ui.customview.VideoCommentDialog
import com.pridador.video.ui.my.fragment.MyLikedFragment
import com.pridador.video.ui.my.fragment.MyProductFragment
import com.pridador.video.ui.other.BindPhoneActivity
import com.pridador.video.ui.other.PlayVideoActivity
import com.pridador.video.ui.other.PlayVideoActivity.DeleteVideoEvent
import common.core.net.ServiceLocator
import core.app.video.ui.dialog.InputDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView.PAUSE
import org.robolectric.shadows.ShadowVideoView.START
import org.robolectric.shadows.ShadowVideoView.STOP

/**
 * The intent targets the player by class name, so a test can pass any combination of extras;
 * bundleOf takes the pairs as given.
 */
private fun player(vararg extras: Pair<String, Any>) = Intent().setClassName("com.cylara.app", PlayVideoActivity::class.java.name).putExtras(bundleOf(*extras))
/**
 * findPlayerAt returns the player view, and its parent is the list item holding the controls. The
 * `!!` makes the test fail if that page is not bound.
 */
private fun PlayVideoActivity.at(page: Int, id: Int): View = (findPlayerAt(page)!!.parent as View).findViewById(id)
/**
 * Every request in these tests wraps its fields in a map under the "major" key.
 */
private fun major(vararg p: Pair<String, Any>) = PostJsonBodyBuilder().add("major", mapOf(*p)).build()
/**
 * Index 1 of compoundDrawables is the top drawable; createdFromResId tells which resource, liked
 * or default, the view shows.
 */
private fun TextView.icon() = shadowOf(compoundDrawables[1]).createdFromResId
/**
 * Depth-first collection of every TextView's text under v; used to find footer strings without
 * knowing their view ids.
 */
private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
    else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

// A 2400 px tall phone (the comment dialogs are the screen height less 600 px).
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
@RunWith(RobolectricTestRunner::class)
class PlayVideoTest : BackendTest() {
    // A getter, so a service is created from ServiceLocator on each access.
    private val api get() = ServiceLocator.create(ApiService::class.java)

    // After setup, waits until the first item's VideoView exists, which needs the list to have
    // loaded and position 0 to be bound.
    private fun open(i: Intent) = Robolectric.buildActivity(PlayVideoActivity::class.java, i).setup().also { c -> waitUntil { c.get().video(0) != null } }
    private fun open(vararg extras: Pair<String, Any>) = open(player(*extras)).get()
    // Goes through the public launch helper from a host activity, so the player receives the
    // extras that helper writes.
    private fun launched(videoId: Int, collectId: Int, showFocusIcon: Boolean) = Robolectric.buildActivity(Activity::class.java).setup().get()
        .let { PlayVideoActivity.launch(it, videoId, 3, collectId, showFocusIcon); open(shadowOf(it).nextStartedActivity) }
    private fun PlayVideoActivity.ids() = adapter!!.list.map { it.videoId }
    // The VideoView is the first child of the item's surface container; the result is null while
    // that position is not bound.
    private fun PlayVideoActivity.video(p: Int) = findPlayerAt(p)?.findViewById<ViewGroup>(R.id.surface_container)?.getChildAt(0) as VideoView?
    private fun PlayVideoActivity.scrollTo(p: Int) {
        findViewById<RecyclerView>(R.id.rv_play_list).smoothScrollToPosition(p)
        // Three seconds on the main looper let the smooth scroll finish and scroll-triggered loads
        // post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }
    // Reads the play list starting at videoId as that token's user sees it, used to check isLike,
    // isCollected and retMsg on the server.
    private fun onServer(token: String, videoId: Int) = api.getPlayList(token, major("videoId" to videoId)).blockingFirst()
    // commitNow attaches the fragment synchronously, so its view exists when host returns.
    private fun <F : Fragment> host(f: F) = f.also {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }
    private fun Fragment.grid() = requireView().findViewById<RecyclerView>(R.id.rv_my_List)
    // Gives -1 before the adapter is set, so waiting for a count never fails on a null adapter.
    private fun Fragment.rows() = grid().adapter?.itemCount ?: -1

    @Test
    fun launchPlaysAnAuthorsWorksPageByPageLoadsMoreAndPassesLifecycleAndUserOn() {
        val me = loginAs("13900000010")
        // Saves 31 videos and keeps the id of the last one. The id is read as a Double because
        // that is the type the untyped map yields.
        val newest = (1..31).map { (api.saveVideo(PostJsonBodyBuilder().add("uToken", me.token).add("key", "k$it.mp4").build()).blockingFirst().data as Map<*, *>)["videoId"] as Double }.last()
        val c = launched(newest.toInt(), me.auid!!.toInt(), true)
        val a = c.get()
        // The first page holds 30 of the 31 videos.
        assertEquals(30, a.ids().size)
        val first = shadowOf(a.video(0))
        assertEquals(a.adapter!!.list[0].videoUrl, first.videoURIString)

        a.scrollTo(29)
        // Scrolling the first video out of view stops its player.
        assertEquals(STOP, first.currentVideoState)
        assertEquals(a.adapter!!.list[29].videoUrl, shadowOf(a.video(29)).videoURIString)
        // Reaching position 29 loads the next page, which adds the one remaining video.
        waitUntil { a.ids().size == 31 }
        a.scrollTo(30)
        waitUntil { !a.hasMore }
        // All 31 ids are distinct, so the appended page repeats nothing.
        assertEquals(31, a.ids().distinct().size)
        assertTrue("暂无更多视频" in texts(a.findViewById(R.id.sv_index_refresh)))

        val v = shadowOf(a.video(30))
        // The shadow never prepares on its own, so onPrepared is fired by hand. This lets the
        // pause and resume below reach the player.
        v.onPreparedListener.onPrepared(null)
        c.pause()
        assertEquals(PAUSE, v.currentVideoState)
        c.resume()
        assertEquals(START, v.currentVideoState)
        val user = UserInfo(userId = 7)
        // The event is posted again on each poll, because the activity's subscription may not be
        // live yet. The wait ends once the activity holds this exact instance.
        waitUntil { RxBus.getInstance().post(user); a.userInfo === user }
        c.pause().stop().destroy()
        // Destroying the activity stops the playing video.
        assertEquals(STOP, v.currentVideoState)
    }

    @Test
    fun eachOpeningPlaysTheListItsExtrasPick() {
        loginAs("13800000001")
        val liked = host(MyLikedFragment())
        waitUntil { liked.rows() == 2 }
        liked.grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the first liked video opens the player on the liked list, in the fragment's
        // order.
        assertEquals(listOf(1, 3), open(shadowOf(liked.requireActivity()).nextStartedActivity).get().ids())

        // Each remaining opening picks its list from a different combination of extras; the
        // expected ids follow the backend's seed data.
        assertEquals(listOf(3, 1), open("info" to MainTabData(videoId = 3, collectType = 3, collectId = 20003), "channelId" to 4, "sort" to 0).ids())
        assertEquals(listOf(6, 2), open("videoId" to 6, "channelId" to 5, "sort" to 1).ids())
        assertEquals(listOf(5, 1), open("videoId" to 5, "from_page" to "focus").ids())
        assertEquals(listOf(2), open("videoId" to 2, "uid" to 10002L, "from_page" to "other_liked").ids())
        assertEquals(listOf(6, 2), open("videoId" to 6, "collectType" to 3, "collectId" to 20001, "from_page" to "my_product").ids())
        assertEquals(listOf(7, 6, 2), open("videoId" to 7).ids())
    }

    @Test
    fun likedVideosLoadPageByPageAndAnEmptyListAsksForMoreWithoutCrashing() {
        val author = loginAs("13900000011")
        val me = loginAs("13900000012")
        (1..61).forEach {
            val id = (api.saveVideo(PostJsonBodyBuilder().add("uToken", author.token).add("key", "l$it.mp4").build()).blockingFirst().data as Map<*, *>)["videoId"] as Double
            api.likeVideo(me.token, major("videoId" to id.toInt(), "action" to 1)).blockingFirst()
        }
        // Opens the player on the first video of the user's first liked page, with from_page
        // "liked".
        val a = open("videoId" to (api.getLikedPlayList(me.token, major("pageIndex" to 1)).blockingFirst().data!!.list[0].videoId), "from_page" to "liked")
        assertEquals(30, a.ids().size)
        // the last one shown is unliked meanwhile, so the server has only the page number to go on
        api.likeVideo(me.token, major("videoId" to a.ids()[29], "action" to 0)).blockingFirst()
        a.scrollTo(29)
        // The second page is requested by page number and brings the list to 60.
        waitUntil { a.ids().size == 60 }
        // hasMore stays true after the second page.
        assertTrue(a.hasMore)

        loginAs("13900000013") // no likes and no works: an empty first page, then the footer asks for more
        for (from in listOf("liked", "other_liked", "my_product", "author_product")) {
            // Built without open(), because that helper waits for a VideoView that an empty list
            // never creates.
            val empty = Robolectric.buildActivity(PlayVideoActivity::class.java, player("videoId" to 1, "uid" to author.userId, "from_page" to from)).setup().get()
            waitUntil { empty.adapter != null }
            // Asking for more by hand on an empty list must end with hasMore false and no crash,
            // for each of the four list sources.
            empty.loadPlayList()
            waitUntil { !empty.hasMore }
        }
    }

    @Test
    fun likeFollowAndDeleteFromThePlayer() {
        val me = loginAs("13800000001")
        val liked = host(MyLikedFragment())
        val works = host(MyProductFragment())
        // Both fragments start with two rows, the baseline the like and delete steps change.
        waitUntil { liked.rows() == 2 && works.rows() == 2 }
        val a = open("videoId" to 7)
        val like = a.at(0, R.id.tv_like) as TextView
        like.performClick()
        // Liking raises the count to 3, and the liked fragment, already on screen, refreshes to
        // three rows.
        waitUntil { like.text == "3" && liked.rows() == 3 }
        assertEquals(R.drawable.img_video_like, like.icon())
        assertEquals(1, onServer(me.token, 7).data!!.list[0].isLike)
        like.performClick()
        // Unliking lowers the count again and clears isLike on the server.
        waitUntil { like.text == "2" && onServer(me.token, 7).data!!.list[0].isLike == 0 }
        assertEquals(R.drawable.img_like_default, like.icon())
        assertEquals(2, liked.rows())

        a.at(0, R.id.iv_focus).performClick()
        // After following, the follow button on that item is hidden.
        waitUntil { !a.at(0, R.id.iv_focus).isShown }
        assertEquals(1, onServer(me.token, 7).data!!.list[0].isCollected)

        // Subscribed before the delete, so the DeleteVideoEvent it posts is captured.
        val deleted = RxBus.getInstance().toObservable(DeleteVideoEvent::class.java).test()
        // The delete button is hidden on video 7.
        assertFalse(a.at(0, R.id.tv_delete).isShown)
        a.scrollTo(1)
        // Video 6 shows no follow button; its delete button is the one tapped next.
        assertFalse(a.at(1, R.id.iv_focus).isShown)
        a.at(1, R.id.tv_delete).performClick()
        // The deleted video leaves the list and the next one is rebound at position 1.
        waitUntil { a.ids() == listOf(7, 2) && a.findPlayerAt(1) != null }
        assertEquals(6L, deleted.values().single().videoId)
        // The works fragment drops to one row, and the server no longer finds video 6.
        assertEquals(1, works.rows())
        assertEquals("视频不存在", onServer(me.token, 6).retMsg)
    }

    @Test
    fun actionsAskToLogInAndHideWhereNotAllowed() {
        val signedOut = open("videoId" to 1)
        signedOut.at(0, R.id.tv_like).performClick()
        // Signed out, a like opens the phone-binding login instead.
        assertEquals(BindPhoneActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
        // The like count keeps its earlier value.
        assertEquals("12", (signedOut.at(0, R.id.tv_like) as TextView).text)

        loginAs("13800000001")
        // A false showFocusIcon hides the follow button even for a logged-in user.
        assertFalse(launched(7, 20003, false).get().at(0, R.id.iv_focus).isShown)
        val followed = open("videoId" to 1)
        // Video 1 shows no follow button and shows the liked icon for this user.
        assertFalse(followed.at(0, R.id.iv_focus).isShown)
        assertEquals(R.drawable.img_video_like, (followed.at(0, R.id.tv_like) as TextView).icon())
    }

    private fun commentsOnServer(token: String, videoId: Int) = api.getCommentList(token, major("videoId" to videoId)).blockingFirst().data!!

    // The player opened on the video and its comment button tapped.
    private fun comments(videoId: Int): VideoCommentDialog {
        val a = open("videoId" to videoId)
        a.at(0, R.id.tv_comment).performClick()
        // The comment dialog is looked up by its fragment tag each time, because it is added
        // asynchronously.
        val d = { a.supportFragmentManager.findFragmentByTag("video_comments") as VideoCommentDialog? }
        // Waits until the dialog's adapter exists, meaning the first comment page has loaded.
        waitUntil { d()?.commentAdapter != null }
        return d()!!
    }

    // The comment's reply row tapped.
    private fun VideoCommentDialog.replies(row: Int): CommentChildDialog {
        // Taps the reply row of the comment at that position; the replies dialog is added to the
        // comment dialog's child fragment manager.
        list(R.id.tv_video_comments).row(row).tap(R.id.layout_comment_reply)
        val child = { childFragmentManager.findFragmentByTag("comment_reply") as CommentChildDialog? }
        // Waits until the replies list has its adapter.
        waitUntil { child()?.list(R.id.tv_comments_reply)?.adapter != null }
        return child()!!
    }

    private fun DialogFragment.list(id: Int) = requireView().findViewById<RecyclerView>(id)
    private fun RecyclerView.row(p: Int) = findViewHolderForAdapterPosition(p)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun RecyclerView.texts(n: Int) = (0 until n).map { row(it).text(R.id.tv_user_comment) }
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    // The input dialog is the latest dialog shown after the tap that opened it.
    private fun send(text: String) = (ShadowDialog.getLatestDialog() as InputDialog).run {
        inputView!!.setText(text)
        findViewById<View>(R.id.tv_send).performClick()
    }

    @Test
    fun commentsShowANewOneAndAReplyArePostedAndTheReplyRowOpensTheReplies() {
        val me = loginAs("13800000003")
        val d = comments(2)
        val rv = d.list(R.id.tv_video_comments)
        // Two comments are seeded on video 2, newest first.
        assertEquals(listOf("番茄要先去皮吗", "看饿了！"), rv.texts(2))
        // A comment without replies hides its reply row; the second one shows its reply count
        // instead.
        assertFalse(rv.row(0).findViewById<View>(R.id.layout_comment_reply).isShown)
        assertEquals("展开2条回复", rv.row(1).text(R.id.tv_reply_count))

        d.requireView().tap(R.id.rl_comment)
        send("好吃")
        waitUntil { rv.adapter!!.itemCount == 3 }
        // The posted comment is inserted at the top, both on screen and on the server.
        assertEquals("好吃", rv.texts(1)[0])
        assertEquals("好吃", commentsOnServer(me.token, 2)[0].content)

        // The new comment shifted the older second comment to row 2. Tapping it opens the input
        // with a hint naming that comment's author.
        rv.row(2).performClick()
        assertEquals("回复旅行日记", (ShadowDialog.getLatestDialog() as InputDialog).inputView!!.hint)
        send("我也想吃")
        // The reply count on that row updates in place, from 2 to 3.
        waitUntil { rv.row(2).text(R.id.tv_reply_count) == "展开3条回复" }
        // The reply is appended as the third entry of post 1's replies on the server.
        assertEquals("我也想吃", api.postBody(me.token, major("postId" to 1)).blockingFirst().data!![2].content)

        // The replies dialog shows reply-to-reply entries with a "回复<name>: " prefix.
        assertEquals(listOf("快去试试", "回复小厨娘: 要放多少糖？", "我也想吃"), d.replies(2).list(R.id.tv_comments_reply).texts(3))
    }

    @Test
    fun likingTogglesInPlaceAndOnlyOnesOwnCommentIsDeleted() {
        val me = loginAs("13800000003")
        // Posted through the API before opening, so the own comment is row 0, and row 2 is the
        // oldest comment, post 1.
        api.postComment(me.token, major("videoId" to 2, "content" to "我的")).blockingFirst()
        val rv = comments(2).list(R.id.tv_video_comments)
        val row = rv.row(2)
        val like = row.findViewById<TextView>(R.id.tv_comment_like)
        // Overwriting the name shows whether the like rebinds the whole row; "untouched" after the
        // like means only the like view changed.
        row.findViewById<TextView>(R.id.tv_user_name).text = "untouched"
        like.performClick()
        // The like raises the count from 3 to 4; the second click brings it back.
        waitUntil { like.text == "4" }
        assertEquals(R.drawable.img_video_like, like.icon())
        assertEquals("untouched", row.text(R.id.tv_user_name))
        assertEquals(1, commentsOnServer(me.token, 2)[2].isLike)
        like.performClick()
        waitUntil { like.text == "3" }
        assertEquals(R.drawable.img_like_default, like.icon())

        // Row 1 belongs to someone else and row 0 to this user, so only one deletion should
        // succeed.
        rv.row(1).tap(R.id.tv_del_comment)
        rv.row(0).tap(R.id.tv_del_comment)
        waitUntil { rv.adapter!!.itemCount == 2 }
        // The sleep and idle give any late result of the first tap time to appear before the list
        // is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("番茄要先去皮吗", "看饿了！"), rv.texts(2))
        // Only post 2 and post 1 remain on the server.
        assertEquals(listOf(2, 1), commentsOnServer(me.token, 2).map { it.postId })
    }

    @Test
    fun aReplyIsRepliedToLikedAndUnlikedAndOnlyOnesOwnIsDeleted() {
        val me = loginAs("13800000003")
        // Opens the replies of row 1, the comment that has two replies.
        val child = comments(2).replies(1)
        val rv = child.list(R.id.tv_comments_reply)
        val onServer = { api.postBody(me.token, major("postId" to 1)).blockingFirst().data!! }
        rv.row(0).performClick()
        // Tapping a reply opens the input with a hint naming the reply's author.
        assertEquals("回复小厨娘", (ShadowDialog.getLatestDialog() as InputDialog).inputView!!.hint)
        send("两勺")
        waitUntil { rv.adapter!!.itemCount == 3 }
        // The new reply is shown with the "回复<name>: " prefix, and the header count rises to 3.
        assertEquals("回复小厨娘: 两勺", rv.texts(3)[2])
        assertEquals("3条回复", child.requireView().text(R.id.tv_comments_count))
        // The server stores the bare content with toCollectId 20001.
        assertEquals(listOf("两勺", "20001"), onServer()[2].run { listOf(content, toCollectId.toString()) })

        val like = rv.row(0).findViewById<TextView>(R.id.tv_comment_like)
        like.performClick()
        waitUntil { like.text == "2" }
        assertEquals(R.drawable.img_video_like, like.icon())
        assertEquals(1, onServer()[0].isLike)
        like.performClick()
        waitUntil { like.text == "1" }
        assertEquals(R.drawable.img_like_default, like.icon())
        // getLikeNumber comes back as a String, hence "1" beside the Int isLike.
        assertEquals(listOf(0, "1"), onServer()[0].run { listOf(isLike, getLikeNumber) })

        rv.row(0).tap(R.id.tv_del_comment)
        // Deleting someone else's reply only shows a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "只能删除自己的评论" }
        // Row 1 is this user's reply, so it is removed and the list drops to two rows.
        rv.row(1).tap(R.id.tv_del_comment)
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("快去试试", "回复小厨娘: 两勺"), rv.texts(2))
        // On the server the content has no "回复<name>: " prefix.
        assertEquals(listOf("快去试试", "两勺"), onServer().map { it.content })
    }

    @Test
    fun repliesLoadPageByPageUntilNoneAreLeftAndTheDialogCloses() {
        val me = loginAs("13800000003")
        // Adds 51 replies to post 3 of video 1, one more than the first page holds.
        repeat(51) { api.replyComment(me.token, major("videoId" to 1, "postId" to 3, "content" to "r$it", "toCollectId" to 20001)).blockingFirst() }
        val child = comments(1).replies(0)
        assertEquals("51条回复", child.requireView().text(R.id.tv_comments_count))
        val rv = child.list(R.id.tv_comments_reply)
        // The first page shows 50 of the 51.
        assertEquals(50, rv.adapter!!.itemCount)
        // Scrolling far past the end triggers the next page, which adds the last reply.
        rv.scrollBy(0, 100000)
        waitUntil { rv.adapter!!.itemCount == 51 }
        rv.scrollBy(0, 100000)
        // A second scroll finds nothing more, and the end-of-replies footer appears.
        waitUntil { "没有更多回复了" in texts(child.requireView()) }
        assertEquals("r50", rv.row(50).text(R.id.tv_user_comment))

        child.requireView().tap(R.id.iv_close)
        // Idling lets the dismissal be committed before isAdded is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(child.isAdded)
    }
}
