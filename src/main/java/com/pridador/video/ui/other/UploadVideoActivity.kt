/*
 * Shows a recorded or picked video before it is published. onCreate reads the file path, and an
 * optional content Uri, from the launching intent. It then sets up the player and its thumbnail,
 * the horizontal cover list, the 60-character description field and the click handlers, and finds
 * or inserts a MediaStore row for the file. Choosing a cover in the adapter turns the cover button
 * into a confirm button once, tracked by coverChosen. Pressing back opens a dialog whose confirm
 * deletes files under the app's recording folder before finishing, and onDestroy releases the
 * player, the editor and the layout listener.
 */
package com.pridador.video.ui.other

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.Spanned
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cylara.app.R
import com.pridador.baselib.util.Preference
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.bean.UserInfo
import com.pridador.video.db.VideoDataBase
import com.pridador.video.db.instance
import com.pridador.video.ui.other.adapter.VideoCoverAdapter
import com.tencent.ugc.TXVideoEditer

import common.core.net.ServiceLocator
import app.core.video.api.ApiService
import app.common.video.ui.dialog.ConfirmDialog
import app.core.video.ui.widget.KeyboardChangeListener
import modules.core.video.ui.dialog.LoadingDialog
import modules.core.video.ui.dialog.LoadingDialog as LoadingPopup
import app.core.video.ui.watcher.DescriptionWatcher
import com.pridador.imageload.load

import kotlinx.android.synthetic.main.activity_upload_video.*


import java.io.File

/**
 * Implements the keyboard callback so that the listener wired up at the end of onCreate can report
 * keyboard changes back to this activity.
 */
class UploadVideoActivity : BaseActivity(), KeyboardChangeListener.KeyboardChangeCallback {
    override fun onKeyboardVisibilityChanged(isShow: Boolean, keyboardHeight: Int) {
        // Only the hide event acts; showing the keyboard changes nothing here.
        if (!isShow) {
            loadingDialog?.dismiss()
        }
    }

    override fun getStatusBarColor(): Int {
        return ContextCompat.getColor(this, R.color.color_black)
    }

    val commonApi by lazy { ServiceLocator.create(ApiService::class.java) }
    val mUserToken by Preference("userToken", "", "userInfo")
    /**
     * mUserInfo holds a JSON string that onCreate parses with Gson into userInfo using
     * userInfoType.
     */
    val mUserInfo by Preference("userInfo", "", "userInfo")
    /**
     * The anonymous TypeToken subclass keeps the generic type at runtime, so Gson knows to build a
     * UserInfo.
     */
    val userInfoType by lazy { object : TypeToken<UserInfo?>() {}.type }
    var userInfo: UserInfo? = null
    val majorMap by lazy { HashMap<String, Any?>() }
    var loadingDialog: LoadingDialog? = null
    lateinit var coverImageView: ImageView
    fun loadCover(url: String) {
        // Glide's frame option takes microseconds, so 1000000 requests the frame at one second of
        // the video as the thumbnail.
        Glide.with(this as Context).setDefaultRequestOptions(RequestOptions().frame(1000000)).load(url)
            .into(coverImageView)
    }

    class EmptyMarker
    class UploadedEvent

    /**
     * The adapter starts with an empty list, and its listener is set once here when the adapter is
     * first used.
     */
    val coverAdapter by lazy {
        VideoCoverAdapter(this, ArrayList()).apply {
            listener = object : VideoCoverAdapter.CoverSelectListener {
                override fun onCoverSelected(cover: Int) {
                    // coverChosen makes the restyling run only on the first selection: the button
                    // gets the accent background for both states, white text and a new label, and
                    // later selections skip it.
                    if (!coverChosen) {
                        coverChosen = true
                        rbg_choose_cover.setPureNormalColor(
                            ContextCompat.getColor(
                                this@UploadVideoActivity,
                                R.color.color_FF003A
                            )
                        )

                        rbg_choose_cover.setPurePressColor(
                            ContextCompat.getColor(
                                this@UploadVideoActivity,
                                R.color.color_FF003A
                            )
                        )

                        rbg_choose_cover.setTextColor(
                            ContextCompat.getColor(
                                this@UploadVideoActivity,
                                R.color.color_white
                            )
                        )
                        rbg_choose_cover.text = "确认"
                        rbg_choose_cover.initTextView()
                    }
                }
            }
        }
    }
    var coverChosen = false
    var isPublishing = false
    val loadingPopup by lazy { LoadingPopup(this, false) }
    /**
     * Double-checked locking: the outer null check avoids taking the lock once the shared database
     * exists, and the inner check inside synchronized stops two threads from both building the
     * VideoDB Room instance.
     */
    val videoDao by lazy {
        if (VideoDataBase.instance == null) {
            synchronized(VideoDataBase::class) {
                if (VideoDataBase.instance == null) {
                    VideoDataBase.instance =
                        Room.databaseBuilder(this, VideoDataBase::class.java, "VideoDB").build()
                }
            }
        }
        VideoDataBase.instance!!.videoDao()
    }
    var uploadUri = ""
    var videoPath = ""
    var defaultDuration = "1s"
    val videoEditer by lazy { TXVideoEditer(this) }
    val timeList by lazy { ArrayList<Long>() }
    var mediaUri: Uri? = null

    /**
     * Confirming removes the video and its cover only when they sit under the app's own recording
     * folder; files at any other path are kept, and the activity finishes in every case.
     */
    val abandonDialog by lazy {
        ConfirmDialog(this,
                "确定放弃本次编辑吗?", "取消", "确认").apply {
            listener = object : ConfirmDialog.ConfirmListener {
                override fun onConfirm() {
                    if (intent.hasExtra("cover_path")) {
                        val coverPath = intent.getStringExtra("cover_path")
                        if (coverPath.contains("/Android/data/com.cylara.app/files/txrtmp/")) {
                            val coverFile = File(coverPath)
                            if (coverFile.exists() && !coverFile.isDirectory) {
                                coverFile.delete()
                            }
                        }
                    }
                    if (videoPath.contains("/Android/data/com.cylara.app/files/txrtmp/")) {
                        mediaUri?.run {
                            contentResolver.delete(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media._ID + "=?",
                                arrayOf<String>(this.lastPathSegment))
                            // The scan broadcast on the same uri asks the media scanner to pick up
                            // the change.
                            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            intent.data = this
                            sendBroadcast(intent)
                        }
                        // The file itself is deleted after the MediaStore row, and only when it
                        // exists and is not a directory.
                        val file = File(videoPath)
                        if (file.exists() && !file.isDirectory) {
                            file.delete()
                        }
                    }
                    finish()
                }
            }
        }
    }

    val keyboardListener by lazy { KeyboardChangeListener(this) }

    /**
     * Back never leaves directly; the activity only closes through the dialog's confirm.
     */
    override fun onBackPressed() {
        abandonDialog.show()
    }

    /**
     * InputFilter contract: returning null accepts the typed text, "" rejects all of it, and a
     * shorter sequence keeps only that part.
     */
    inner class MaxLengthInputFilter(private val maxLength: Int) : InputFilter {
        override fun filter(
            source: CharSequence?,
            sourceStart: Int,
            sourceEnd: Int,
            target: Spanned?,
            targetStart: Int,
            targetEnd: Int
        ): CharSequence? {
            // keep is the room left once the replaced span is removed. With maxLength 60, a
            // 58-character text, no selection and 5 pasted characters, keep = 60 - 58 = 2, so only
            // the first 2 are kept.
            val keep = maxLength - (target!!.length - (targetEnd - targetStart))
            return if (keep <= 0) {
                ""
            } else if (keep >= sourceEnd - sourceStart) {
                null
            } else {
                var endIndex = sourceStart + keep
                // If the cut would split a surrogate pair, for example an emoji, the high
                // surrogate is dropped too; if that leaves nothing, the input is rejected.
                if (source != null && Character.isHighSurrogate(source[endIndex - 1])) {
                    --endIndex
                    if (endIndex == sourceStart) {
                        return ""
                    }
                }
                source?.subSequence(sourceStart, endIndex)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_video)
        coverImageView = ImageView(this)
        val coverLp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        coverImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        coverImageView.layoutParams = coverLp
        upload_normal_player.thumbImageView = coverImageView
        upload_normal_player.setRotateViewAuto(false)
        upload_normal_player.playTag = "UploadVideoActivity"
        upload_normal_player.enlargeImageRes = R.drawable.img_video_full
        // The "path" extra is always put by start; the "uri" extra checked below is not, so it
        // only comes from other launchers.
        videoPath = intent.getStringExtra("path")
        if (intent.hasExtra("uri")) {
            uploadUri = intent.getParcelableExtra<Uri>("uri").toString()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                upload_normal_player.setUp(uploadUri, false, "")
                loadCover(uploadUri)
            } else {
                val uri = "file://$videoPath"
                upload_normal_player.setUp(uri, false, "")
                loadCover(uri)
            }
        } else {
            val uri = "file://$videoPath"
            upload_normal_player.setUp(uri, false, "")
            loadCover(uri)
        }
        upload_normal_player.startPlayLogic()
        userInfo = Gson().fromJson<UserInfo>(mUserInfo, userInfoType)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        rv_video_cover.layoutManager = layoutManager
        rv_video_cover.adapter = coverAdapter
        // The same Uri-or-file choice as above is repeated for the first cover image.
        iv_first_cover.load(
            if (intent.hasExtra("uri") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) uploadUri
            else "file://$videoPath",
            radius = 0
        )
        tv_title_name.text = "发布视频"
        tv_title_name.setTextColor(ContextCompat.getColor(this, R.color.color_white))
        iv_title_back.setImageResource(R.drawable.publish_title_left)
        // ClickListener picks the action for each view by its first argument
        iv_title_back.setOnClickListener(ClickListener(0, this))
        rbg_publish_video.setOnClickListener(ClickListener(1, this))
        rbg_choose_cover.setOnClickListener(ClickListener(2, this))
        // The 60-character description limit is enforced by MaxLengthInputFilter rather than by a
        // layout attribute.
        val maxLengthDes = 60
        val filters = arrayOf<InputFilter>(MaxLengthInputFilter(maxLengthDes))
        edit_video_des.filters = filters
        edit_video_des.addTextChangedListener(DescriptionWatcher(this))
        edit_video_des.setOnClickListener(ClickListener(3, this))
        upload_normal_player.fullscreenButton.setOnClickListener {
            upload_normal_player.startWindowFullscreen(this, false, true)
        }

        // Looks up an existing MediaStore row whose DATA column equals videoPath; the query may
        // return null.
        val query = contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID),
            MediaStore.Video.Media.DATA + "=? ", arrayOf<String>(videoPath), null
        )
        mediaUri =query?.run {
            if (this.moveToFirst()) {
                val id = this.getInt(this.getColumnIndex(MediaStore.Video.Media._ID))
                val baseUri = Uri.parse("content://media/external/video/media")
                Uri.withAppendedPath(baseUri, "" + id)
            } else null
        }?: run {
            var result: Uri? = null
            val videoFile = File(videoPath)
            if (videoFile.exists()) {
                val values = ContentValues()
                values.put(MediaStore.Video.Media.DATA, videoPath)
                result = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            }
            result
        }
        // The cursor is closed after both branches have read from it.
        query?.close()

        // The callback is set last, after the views it acts on are ready.
        keyboardListener.callback = this
    }

    companion object {
        /**
         * Builds the intent with duration, path and cover path, then starts it from the given
         * context.
         */
        fun start(context: Context, duration: Long, path: String, coverPath: String) {
            Intent(context, UploadVideoActivity::class.java).apply {
                putExtra("duration", duration)
                putExtra("path", path)
                putExtra("cover_path", coverPath)
            }.apply {
                context.startActivity(this)
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Removes the global layout listener so the view tree no longer holds it once the activity
        // is gone.
        keyboardListener.contentView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        upload_normal_player.release()
        coverAdapter.covers.clear()
        // The editor is cancelled and its generate listener is cleared before release, so no
        // callback reaches the destroyed activity.
        videoEditer.cancel()
        videoEditer.setVideoGenerateListener(null)
        videoEditer.release()
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused here and resumed in onResume, so the video stops while the activity
        // is in the background.
        upload_normal_player.onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        upload_normal_player.onVideoResume()
    }
}
