/*
 * Tests recording on the camera screen, the publish screen, UploadVideoService's upload, and the
 * cut screen. Several singletons carry state between tests: RecordSession, VideoDataBase.instance,
 * UploadSession.instance and UploadVideoService.uploading. setUp resets each of them before every
 * test. The computation scheduler is replaced by one TestScheduler, so button throttles and the
 * cut's start timer move only when the test advances it. Recording time passes by idling the main
 * looper for the wanted milliseconds. Uploads are held in progress with named pipes, whose reads
 * block until the test opens and closes them for writing.
 */
package com.cylara.app

import android.app.*
import android.content.Intent
import android.graphics.Canvas
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import app.common.video.record.RecordSession
import app.core.base.bus.RxBus
import app.core.video.api.ApiService
import app.core.video.db.*
import app.core.video.upload.UploadSession
import app.video.edit.cut.VideoCutConfig
import com.pridador.baselib.view.RoundBackGround
import com.pridador.http.PostJsonBodyBuilder as Body
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.bean.UserInfo
import com.pridador.video.db.*
import com.pridador.video.litecamera.*
import com.pridador.video.ui.customview.CircleProgressBar
import com.pridador.video.ui.other.*
import com.pridador.video.ui.other.UploadVideoActivity.UploadedEvent
import com.pridador.video.upload.UploadVideoService
import com.tencent.cos.xml.transfer.TransferState
import common.core.net.ServiceLocator.create
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.*
import java.time.Duration
import java.util.concurrent.*

/** Recording, publishing, uploading and cutting a video (UGC and COS stand-ins, stand-in backend). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class RecordUploadTest : BackendTest() {
    // The same instance is installed as the computation scheduler in setUp.
    private val clock = TestScheduler() // the buttons' 1 s throttle and the cut's 50 ms timer
    private val app = MeiShiApplication.instance
    private val session = RecordSession.instance
    // Created eagerly; files made by file() and fifo() live here. Cancelling an upload deletes the
    // record's files in this directory but leaves the cover kept outside it.
    private val txrtmp = File(app.filesDir, "sdcard/Android/data/com.cylara.app/files/txrtmp").apply { mkdirs() } // as on a device
    private val main get() = shadowOf(Looper.getMainLooper())
    private fun idle() = main.idle()
    // Advances the main looper by ms, which runs the recorder's progress ticks for that span.
    private fun record(ms: Long) = main.idleFor(Duration.ofMillis(ms))
    private fun idleUpload() = waitUntil { !UploadVideoService.uploading }
    // Advances the clock one second after each click, so the next tap is not swallowed by the
    // throttle.
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { clock.advanceTimeBy(1, TimeUnit.SECONDS) }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    // Draws the progress ring into a Canvas and reads the first arc's sweep. Dividing by 3.6 turns
    // degrees into percent, e.g. a 72° sweep after 3 s of a 15 s take reads 20.
    private fun Activity.ring() = Canvas().also { findViewById<CircleProgressBar>(R.id.cpb_record_progress).draw(it) }
        .let { shadowOf(it).getDrawnArc(0).sweepAngle / 3.6f }
    private fun dialog(tap: Int) = ShadowDialog.getLatestDialog().findViewById<View>(tap).performClick().also { idle() }
    // Creates the database lazily after setUp cleared it. Each query runs on a fresh thread
    // through a FutureTask, and get() blocks until it finishes, because Room rejects queries on
    // the main thread.
    private fun <T> db(f: VideoDao.() -> T): T {
        if (VideoDataBase.instance == null) VideoDataBase.instance = Room.databaseBuilder(app, VideoDataBase::class.java, "VideoDB").build()
        return FutureTask { VideoDataBase.instance!!.videoDao().f() }.also { Thread(it).start() }.get()
    }
    // Inserts a record of duration 8000 ms and the given status for this user, pointing at the
    // given video and cover files.
    private fun UserInfo.store(status: Int, video: File, cover: File) = db { insert(VideoEntity(userId, status, "作品", 8000, "", 0, video.path, cover.path)) }
    // Opening the pipe for writing and closing it at once gives its blocked reader end-of-file.
    private fun File.release() = FileOutputStream(this).close() // the reader sees the end
    private fun file(name: String) = File(txrtmp, name).apply { writeText(name) }
    // Reads of a named pipe block until a writer opens it, so an upload of this file stays in
    // progress until release(). This needs the host's mkfifo command.
    private fun fifo(name: String) = File(txrtmp, name).also { ProcessBuilder("mkfifo", it.path).start().waitFor() }
    // Creates the service and sends it its first start command.
    private fun service() = buildService(UploadVideoService::class.java).create().get().also { it.send() }
    // Each command is one boolean extra plus user_id, as onStartCommand would receive it.
    private fun UploadVideoService.send(extra: String = "start", id: Long = 0) =
        onStartCommand(Intent(app, UploadVideoService::class.java).putExtra(extra, true).putExtra("user_id", id), 0, 1)
    private fun UploadVideoService.waitTask() = waitUntil { uploadTask?.taskState == TransferState.IN_PROGRESS }
    // The user's first page of up to 10 works, read from the server.
    private fun works(user: UserInfo) = create(ApiService::class.java).getProductPlayList(user.token,
        Body().add("major", mapOf("videoId" to 0, "pageIndex" to 1, "pageSize" to 10)).build()).blockingFirst().data!!.list

    private fun camera() = buildActivity(LiteCameraActivity::class.java).setup()

    @Before
    fun setUp() {
        // Routes all computation work to the TestScheduler.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        // The app targets API 29, whose MediaStore takes _data rows; Robolectric's fake one refuses them.
        ShadowContentResolver.registerProviderInternal("media", null)
        // RecordSession outlives a test, so a recorder left by an earlier test is released first.
        session.recorder?.release()
        session.apply { recorder = null; previewing = false }
        VideoDataBase.instance = null
        UploadSession.instance = null
        UploadVideoService.uploading = false
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    @Test
    fun recordingFollowsTheButtonsAndOpensThePublishScreen() {
        val cam = camera().get()
        assertTrue(session.previewing)
        // Tapping the normal button starts recording and swaps it for the shot button.
        cam.tap(R.id.layout_normal)
        assertTrue(cam.shown(R.id.layout_shot) && !cam.shown(R.id.layout_normal))
        record(3000)
        // 3 s of the 15 s limit is 20% of the ring.
        assertEquals("3.0秒" to 20f, cam.text(R.id.tv_record_time) to cam.ring())
        cam.tap(R.id.layout_shot) // pause
        record(3000)
        // While paused, the time stays at 3.0 s although 3 s passed.
        assertEquals("3.0秒" to 4, cam.text(R.id.tv_record_time) to session.state)
        cam.tap(R.id.layout_shot)
        record(3000)
        // After resuming, 6 s of 15 s is 40%.
        assertEquals("6.0秒" to 40f, cam.text(R.id.tv_record_time) to cam.ring())
        // The next button appears only past the 5 s minimum.
        assertTrue(cam.shown(R.id.tv_record_next))
        cam.tap(R.id.tv_record_next)
        idle()
        val next = shadowOf(cam).nextStartedActivity
        // The publish screen receives the recorded duration in milliseconds.
        assertEquals(UploadVideoActivity::class.java.name to 6000L, next.component!!.className to next.getLongExtra("duration", 0))
        assertTrue(listOf("path", "cover_path").all { File(next.getStringExtra(it)!!).exists() } && cam.isFinishing)
    }

    @Test
    fun recordingRefusesShortTakesStopsAtTheLimitAndAsksBeforeAbandoning() {
        val first = camera()
        var cam = first.get()
        // One tap on the switch turns frontCamera off.
        cam.tap(R.id.tv_switch_camera)
        assertFalse(session.frontCamera)
        cam.tap(R.id.layout_normal)
        // 4.9 s is under the minimum, so the next button stays hidden.
        record(4900)
        assertFalse(cam.shown(R.id.tv_record_next))
        cam.tap(R.id.tv_record_next)
        // Tapping it anyway only shows a toast and leaves recording in its state.
        assertEquals("亲！录制时间要大于5秒哦！" to 1, ShadowToast.getTextOfLatestToast() to session.state)
        record(11000) // the 15 s limit completes it
        // Hitting 15 s finishes the take and opens the publish screen with 15000 ms.
        assertEquals("15.0秒" to 15000L, cam.text(R.id.tv_record_time) to shadowOf(cam).nextStartedActivity.getLongExtra("duration", 0))
        first.pause().stop().destroy()

        cam = camera().get()
        // The second mode child selects the 60 s limit.
        cam.findViewById<ViewGroup>(R.id.record_mode_time).getChildAt(1).performClick() // 60秒
        cam.tap(R.id.layout_normal)
        record(30000)
        // 30 s of 60 s fills half the ring.
        assertEquals(50f, cam.ring(), 0.01f)
        cam.tap(R.id.iv_close_record)
        assertEquals("确定要放弃吗", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_confirm_content).text)
        // Cancelling the confirm dialog keeps the camera open.
        dialog(R.id.tv_confirm_cancel)
        assertFalse(cam.isFinishing)
        cam.onBackPressed()
        dialog(R.id.tv_confirm_sure)
        // Confirming finishes the camera and stops the preview, and no publish screen is started.
        assertTrue(cam.isFinishing && !session.previewing)
        assertNull(shadowOf(cam).nextStartedActivity)
    }

    private fun openPublish(video: File, cover: File) = buildActivity(UploadVideoActivity::class.java, Intent(app, UploadVideoActivity::class.java)
        .putExtra("duration", 8000L).putExtra("path", video.path).putExtra("cover_path", cover.path)).setup().get()
    // Measures and lays the list out by hand so its view holders exist for lookup.
    private fun RecyclerView.lay() { measure(0, 0); layout(0, 0, 1000, 200) }
    // Opens the cover chooser and waits for its 8 frames.
    private fun UploadVideoActivity.covers() = findViewById<RecyclerView>(R.id.rv_video_cover)
        .also { rv -> tap(R.id.rbg_choose_cover); waitUntil { rv.adapter!!.itemCount == 8 }; rv.lay() }

    @Test
    fun publishStoresTheRecordAndStartsTheUpload() {
        val user = loginAs("13900000111")
        val up = openPublish(file("v.mp4"), file("c.jpg"))
        up.findViewById<EditText>(R.id.edit_video_des).setText("我的新作品")
        // With 8000 ms and 8 frames, picking position 2 stores a cover time of 2000 ms.
        up.covers().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        up.tap(R.id.rbg_publish_video)
        waitUntil { up.isFinishing }
        // Publishing starts the upload service with this user's id.
        assertEquals(user.userId, shadowOf(app).nextStartedService.getLongExtra("user_id", 0))
        // The record is stored with status 0 and paths under txrtmp.
        assertEquals(listOf(0, "我的新作品", 8000L, 2000L, File(txrtmp, "v.mp4").path, File(txrtmp, "c.jpg").path),
            db { findById(user.userId) }!!.run { listOf(status, name, duration, coverTime, localPath, tempPath) })
    }

    @Test
    fun coversTitleLoginAndAbandonOnThePublishScreen() {
        val video = file("v.mp4")
        val cover = file("c.jpg")
        val up = openPublish(video, cover)
        val title = up.findViewById<EditText>(R.id.edit_video_des)
        title.setText("字".repeat(70))
        // Input past 60 characters is cut off at 60.
        assertEquals(60, title.text.length)
        val rv = up.covers()
        fun pick(at: Int) = rv.findViewHolderForAdapterPosition(at)!!.itemView.performClick().also { rv.lay() }
        fun flags() = (0..7).filter { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.rbg_check_flag).visibility == View.VISIBLE }
        val button = up.findViewById<RoundBackGround>(R.id.rbg_choose_cover)
        pick(1)
        // The first pick marks only that frame, and the button text turns to confirm.
        assertEquals(listOf(1) to "确认", flags() to button.text)
        pick(4)
        pick(4)
        // Picking the same frame twice keeps it selected rather than clearing it.
        assertEquals(listOf(4) to 4, flags() to up.coverAdapter.getSelectedPosition())

        up.tap(R.id.rbg_publish_video) // logged out: the login opens, nothing is stored
        assertEquals(BindPhoneActivity::class.java.name, shadowOf(up).nextStartedActivity.component!!.className)
        assertTrue(!up.isFinishing && shadowOf(app).nextStartedService == null)

        up.onBackPressed()
        dialog(R.id.tv_confirm_cancel)
        // Cancelling the abandon dialog keeps the screen open.
        assertFalse(up.isFinishing)
        up.tap(R.id.iv_title_back)
        dialog(R.id.tv_confirm_sure)
        // Confirming finishes the screen and deletes both the video and the cover.
        assertTrue(up.isFinishing && !video.exists() && !cover.exists())
    }

    @Test
    fun uploadSendsTheFilesSavesTheVideoAndMarksTheRecord() {
        val user = loginAs("13900000112")
        db { insert(VideoEntity(user.userId, 0, "上传的作品", 8000, "", 0, file("v.mp4").path, file("c.jpg").path)) }
        val events = RxBus.getInstance().toObservable(UploadedEvent::class.java).test()
        // Every io task waits on this latch, so the second start is issued before any upload work
        // runs.
        val io = CountDownLatch(1) // io work waits until both starts are in
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { r -> Thread { io.await(); r.run() }.start() } }
        service().send() // a second start while the first runs
        io.countDown()
        waitUntil { events.values().isNotEmpty() }
        Thread.sleep(300)
        // Two start commands still produce exactly one UploadedEvent; the sleep leaves time for a
        // second one to arrive.
        assertEquals(1, events.values().size)
        val saved = db { findById(user.userId) }!!
        // The record is marked 1 with a key of the form video/<userId>_<digits>.mp4.
        assertTrue(saved.status == 1 && saved.key.matches(Regex("video/${user.userId}_\\d+\\.mp4")))
        // The uploaded object is written under filesDir/cos at that key.
        assertTrue(File(app.filesDir, "cos/${saved.key}").exists())
        val work = works(user).single()
        // The server lists the work with its title and a URL whose path is /media/<key>.
        assertEquals("上传的作品" to "/media/${saved.key}", work.videoTitle to work.videoUrl.substringAfter(server.port().toString()))
    }

    @Test
    fun uploadPausesCancelsSkipsAndSurvivesALogout() {
        val user = loginAs("13900000113")
        val cover = File(app.filesDir, "c.jpg").apply { writeText("x") } // outside txrtmp
        val video = fifo("v.mp4") // the upload waits on it until released
        user.store(0, video, cover)
        val s = service()
        s.waitTask()
        s.send("pause_upload")
        // A pause command puts the running transfer into PAUSED.
        assertEquals(TransferState.PAUSED, s.uploadTask!!.taskState)
        video.release()
        // Releasing the pipe lets the stopped read end, so the service goes idle.
        idleUpload()
        s.send()
        s.waitTask()
        s.send("cancel_upload") // in progress: only the transfer stops
        video.release()
        idleUpload()
        assertTrue(s.uploadTask!!.taskState == TransferState.CANCELED && db { findById(user.userId) } != null)
        s.send("cancel_upload", user.userId) // not in progress: the record and its txrtmp files go
        waitUntil { db { findById(user.userId) } == null }
        // The txrtmp video is deleted while the cover outside txrtmp stays.
        assertTrue(!video.exists() && cover.exists())

        val waiting = fifo("w.mp4")
        user.store(0, waiting, cover)
        s.send()
        s.waitTask()
        app.getSharedPreferences("userInfo", 0).edit().putString("userInfo", "").commit() // logged out meanwhile
        waiting.release()
        // Releasing the pipe lets the upload finish while the user is logged out.
        idleUpload()
        // Restores the login before the next start.
        storeLogin(user)
        user.store(1, file("x.mp4"), cover) // already saved: uploaded again but not sent to saveVideo
        s.send()
        idleUpload()
        Thread.sleep(300)
        // Neither upload shows up among the user's works.
        assertTrue(works(user).isEmpty())
    }

    @Test
    fun cutCoversTheVideoUpTo15SecondsAndStartsAfter50Ms() {
        // Trampoline runs io work inline on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val uri = "content://media/external/video/media/7"
        fun open(duration: Long) = buildActivity(TCVideoCutActivity::class.java, Intent(app, TCVideoCutActivity::class.java)
            .putExtra("key_video_editer_path", "/sdcard/v.mp4").putExtra("key_video_editer_uri_path", uri).putExtra("duration", duration))
        fun range() = VideoCutConfig.getInstance().run { listOf(startTime, endTime, duration) }
        open(15999).create()
        // A 15999 ms video keeps its full range.
        assertEquals(listOf(0L, 15999L, 15999L), range())
        val cut = open(20000).create()
        // A 20000 ms video is cut to its first 15000 ms.
        assertEquals(listOf(0L, 15000L, 15000L), range())
        val player = shadowOf(cut.get().findViewById<VideoView>(R.id.vv_cut_preview))
        clock.advanceTimeBy(49, TimeUnit.MILLISECONDS).also { idle() }
        // At 49 ms the preview has not been given a path.
        assertNull(player.videoPath)
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS).also { idle() }
        // At 50 ms it plays the content URI, not the file path.
        assertEquals(uri to ShadowVideoView.START, player.videoPath to player.currentVideoState)
        cut.start().resume().pause()
        // Pausing the activity pauses the preview, and resuming restarts it.
        assertEquals(ShadowVideoView.PAUSE, player.currentVideoState)
        cut.resume()
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        cut.get().onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the back dialog's positive button finishes the cut screen.
        assertTrue(cut.get().isFinishing)
    }
}
