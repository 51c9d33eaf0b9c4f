/*
 * Runs video uploads as a started Android Service that takes its orders from intent extras.
 * "cancel_upload" and "pause_upload" act on the current transfer, and any other start launches one
 * upload pipeline on the IO scheduler. In that pipeline UploadStarter emits into an Observable and
 * UploadResultObserver consumes the results. The companion helpers uploadRecord and getVideoDao
 * give those classes access to the service's private DAO, stored user data and API. The companion
 * flag uploading is set when a pipeline starts and cleared in onDestroy, in onUnbind and when
 * uploadRecord skips a video; this stops a second pipeline from starting while one is running.
 */
package com.pridador.video.upload

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.MediaStore

import androidx.room.Room

import com.google.gson.Gson
import com.pridador.baselib.util.Preference
import com.pridador.video.bean.UserInfo
import com.pridador.video.db.VideoDataBase
import com.pridador.video.db.instance
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.transfer.COSXMLUploadTask
import com.tencent.cos.xml.transfer.TransferState

import common.core.net.RequestBody
import common.core.net.ServiceLocator
import app.core.video.api.ApiService
import app.core.video.db.VideoDao
import app.core.video.db.VideoEntity
import app.core.video.upload.CosXmlFactory
import app.core.video.upload.UploadRecordObserver
import app.core.video.upload.UploadResultObserver
import app.core.video.upload.UploadSession
import app.core.video.upload.UploadStarter

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.lang.reflect.Type

class UploadVideoService : Service() {
    /**
     * Token read from the "userInfo" preference store (default empty) and sent as "uToken" with
     * each saved video record.
     */
    private var mUserToken: String by Preference("userToken", "", "userInfo")
    /**
     * Stored user profile as JSON; uploadRecord parses it with Gson through type to compare its
     * user id with the video's.
     */
    private var mUserInfo: String by Preference("userInfo", "", "userInfo")
    /**
     * Builds the shared Room database "VideoDB" on first use, with double-checked locking on the
     * VideoDataBase class, so that IO threads which arrive at the same time end up with a single
     * instance.
     */
    private val mVideoDao: VideoDao by lazy {
        if (VideoDataBase.instance == null) {
            synchronized(VideoDataBase::class) {
                if (VideoDataBase.instance == null) {
                    VideoDataBase.instance = Room.databaseBuilder(this, VideoDataBase::class.java, "VideoDB").build()
                }
            }
        }
        VideoDataBase.instance!!.videoDao()
    }
    private val commonApi: ApiService by lazy { ServiceLocator.create(ApiService::class.java) }
    /**
     * Request map reused by uploadRecord, which clears it before each call so no keys are left
     * over from an earlier video.
     */
    val major: HashMap<String, Any> by lazy { HashMap<String, Any>() }
    /**
     * Reflected UserInfo type, needed because Gson cannot infer a class from the profile string
     * alone.
     */
    private val type: Type by lazy { UserInfoTypeToken().type }
    private val cosXmlService: CosXmlSimpleService by lazy {
        CosXmlFactory.create(this, "YOUR_SECRET_ID", "YOUR_SECRET_KEY", true)
    }
    /**
     * Current transfer; the cancel and pause handlers treat null the same as a task that is not
     * running.
     */
    var uploadTask: COSXMLUploadTask? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        uploading = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancel: if no task is running, the session controller is stopped and the record and
        // files for "user_id" are deleted (the id defaults to 0 when the extra is missing); a task
        // that is IN_PROGRESS is only cancelled.
        if (intent != null && intent.hasExtra("cancel_upload")) {
            val userId = intent.getLongExtra("user_id", 0)
            if (uploadTask == null) {
                uploadSession().controller?.stop()
                deleteVideo(userId)
                return super.onStartCommand(intent, flags, startId)
            }
            if (uploadTask?.taskState != TransferState.IN_PROGRESS) {
                uploadSession().controller?.stop()
                deleteVideo(userId)
                return super.onStartCommand(intent, flags, startId)
            }
            uploadTask?.cancel()
        } else if (intent != null && intent.hasExtra("pause_upload")) {
            // Pause works like cancel without deleting anything; a running task gets pauseSafely
            // instead.
            if (uploadTask == null) {
                uploadSession().controller?.stop()
                return super.onStartCommand(intent, flags, startId)
            }
            if (uploadTask?.taskState != TransferState.IN_PROGRESS) {
                uploadSession().controller?.stop()
                return super.onStartCommand(intent, flags, startId)
            }
            uploadTask?.pauseSafely()
        } else {
            // Any other start begins a pipeline only if none is active, and it sets the flag
            // before subscribing so a quick repeated start is ignored.
            if (!uploading) {
                uploading = true
                Observable.create(
                    UploadStarter(this)
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(UploadResultObserver(this))
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Clears the guard so the next start can launch a new pipeline.
        uploading = false
        return super.onUnbind(intent)
    }

    // Lazily creates the shared upload session (double-checked locking).
    fun uploadSession(): UploadSession {
        if (UploadSession.instance == null) {
            synchronized(UploadSession::class) {
                if (UploadSession.instance == null) {
                    UploadSession.instance = UploadSession()
                }
            }
        }
        return UploadSession.instance!!
    }

    fun deleteVideo(userId: Long) {
        // Runs on IO with no observer; the database row for userId is deleted even when no video
        // is found.
        Observable.create<Int> { emitter: ObservableEmitter<Int> ->
            val video = getVideoDao(this).findById(userId)
            if (null != video) {
                // Media cleanup applies only to files in the app's txrtmp directory.
                if (video.localPath.contains("/Android/data/com.cylara.app/files/txrtmp/")) {
                    val videoPath = video.localPath
                    val localVideoUri = Uri.parse("content://media/external/video/media")
                    val cursor = contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(MediaStore.Video.Media._ID),
                        MediaStore.Video.Media.DATA + "=? ",
                        arrayOf(videoPath),
                        null
                    )
                    var uri: Uri? = null
                    // Looks up the MediaStore row by file path; if there is none and the file
                    // exists, a row is inserted just to get an id, so the delete below has
                    // something to remove. Example: id 42 gives .../video/media/42, whose last
                    // segment "42" selects the row to delete.
                    if (cursor != null && cursor.moveToFirst()) {
                        val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                        uri = Uri.withAppendedPath(localVideoUri, "" + id)
                    } else {
                        val file = File(videoPath)
                        if (file.exists()) {
                            val values = ContentValues()
                            values.put(MediaStore.Video.Media.DATA, videoPath)
                            uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                        }
                    }
                    cursor?.close()
                    if (uri != null) {
                        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Media._ID + "=?", arrayOf(uri.lastPathSegment))
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        intent.data = uri
                        sendBroadcast(intent)
                    }

                    // The file is removed after its MediaStore row, and only if it is a regular
                    // file.
                    val videoFile = File(video.localPath)
                    if (videoFile.exists() && !videoFile.isDirectory) {
                        videoFile.delete()
                    }
                }

                // Cover image at tempPath follows the same directory rule.
                if (video.tempPath.contains("/Android/data/com.cylara.app/files/txrtmp/")) {
                    val coverFile = File(video.tempPath)
                    if (coverFile.exists() && !coverFile.isDirectory) {
                        coverFile.delete()
                    }
                }
            }
            getVideoDao(this).deleteById(userId)
            emitter.onNext(0)
            emitter.onComplete()
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe()
    }

    companion object {
        var uploading = false

        @JvmStatic
        fun uploadRecord(uploadVideoService: UploadVideoService, video: VideoEntity) {
            // A video is skipped if it belongs to a user other than the stored one, or if its
            // status is 1; both cases clear uploading so that a later start is not blocked.
            if (video.userId != Gson().fromJson<UserInfo>(uploadVideoService.mUserInfo, uploadVideoService.type)?.userId) {
                uploading = false
                return
            }
            if (video.status == 1) {
                uploading = false
                return
            }

            // Builds the save request from the video's fields and the stored token.
            uploadVideoService.major.clear()
            uploadVideoService.major["productId"] = 1001
            uploadVideoService.major["name"] = video.name
            uploadVideoService.major["videoType"] = 0
            uploadVideoService.major["duration"] = video.duration
            uploadVideoService.major["key"] = video.key
            uploadVideoService.major["uToken"] = uploadVideoService.mUserToken
            uploadVideoService.major["coverTime"] = video.coverTime

            // Posts the map as JSON; UploadRecordObserver receives the response together with the
            // video.
            uploadVideoService.commonApi.saveVideo(
                RequestBody(Gson().toJson(uploadVideoService.major), null)
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(UploadRecordObserver(uploadVideoService, video))
        }

        /**
         * Gives companion callers and outside classes the service's private lazy DAO.
         */
        @JvmStatic
        fun getVideoDao(uploadVideoService: UploadVideoService): VideoDao {
            return uploadVideoService.mVideoDao
        }
    }
}
