/*
 * Drives a camera recording screen on top of the shared RecordSession singleton, which holds the
 * recorder, its state code, camera facing, preview flag and output paths. onCreate creates or
 * reuses the recorder, builds the video and cover paths and wires the buttons. Throttled clicks go
 * to SwitchCameraConsumer and RecordControlConsumer, which start, pause, resume or stop recording
 * by reading and writing the session's state. The recorder reports back through onRecordProgress,
 * which updates the timer and ring, and through onRecordComplete, which hands the files to
 * UploadVideoActivity. onDestroy releases the recorder and returns the state to 2.
 */
package com.pridador.video.litecamera

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import app.common.video.record.RecordSession
import app.common.video.ui.dialog.ConfirmDialog
import com.cylara.app.R
import com.pridador.delegatelib.BaseActivity
import com.pridador.video.ui.other.UploadVideoActivity
import com.tencent.ugc.TXRecordCommon
import com.tencent.ugc.TXUGCRecord
import com.pridador.video.application.MeiShiApplication.Companion.instance as appContext
import com.jakewharton.rxbinding4.view.clicks
import lib.common.base.widget.toast.ToastHelper
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.activity_lite_camera.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * onCreate registers this activity as the recorder's listener and onDestroy unregisters it, so
 * progress and completion callbacks arrive here.
 */
class LiteCameraActivity : BaseActivity(), TXRecordCommon.ITXVideoRecordListener {

    /**
     * Holds the last elapsed time from onRecordProgress. The resume branch compares it with the 15
     * s or 60 s limit, the finish branch with the 5 s minimum, and it is passed on to
     * UploadVideoActivity.
     */
    var recordMillis = 0L

    /**
     * Swaps the status icon and runs a 200 ms scale animation. true grows the inner dot to 1.5x
     * and shrinks the middle ring and the progress ring to 0.84x, and false plays the reverse.
     * Callers pass true when recording is paused and false when it resumes.
     */
    private fun animateRecordState(record: Boolean) {
        if (record) {
            iv_status_icon.setImageResource(R.drawable.img_record_pause)

            AnimatorSet().apply {
                duration = 200L
                play(ObjectAnimator.ofFloat(view_shot_in, "scaleX", 1f, 1.5f))
                    .with(ObjectAnimator.ofFloat(view_shot_in, "scaleY", 1f, 1.5f))
                    .with(ObjectAnimator.ofFloat(view_shot_mid, "scaleX", 1f, 0.84f))
                    .with(ObjectAnimator.ofFloat(view_shot_mid, "scaleY", 1f, 0.84f))
                    .with(ObjectAnimator.ofFloat(cpb_record_progress, "scaleX", 1f, 0.84f))
                    .with(ObjectAnimator.ofFloat(cpb_record_progress, "scaleY", 1f, 0.84f))
            }.start()

        } else {
            iv_status_icon.setImageResource(R.drawable.img_stop_shot)

            AnimatorSet().apply {
                duration = 200L
                play(ObjectAnimator.ofFloat(view_shot_in, "scaleX", 1.5f, 1f))
                    .with(ObjectAnimator.ofFloat(view_shot_in, "scaleY", 1.5f, 1f))
                    .with(ObjectAnimator.ofFloat(view_shot_mid, "scaleX", 0.84f, 1f))
                    .with(ObjectAnimator.ofFloat(view_shot_mid, "scaleY", 0.84f, 1f))
                    .with(ObjectAnimator.ofFloat(cpb_record_progress, "scaleX", 0.84f, 1f))
                    .with(ObjectAnimator.ofFloat(cpb_record_progress, "scaleY", 0.84f, 1f))
            }.start()
        }
    }

    override val backgroundColor: Int
        get() = ContextCompat.getColor(this, R.color.color_black)

    /**
     * Flips the session's facing flag and applies it to the recorder. recorder!! throws a
     * NullPointerException if the session holds no recorder.
     */
    private object SwitchCameraConsumer : Consumer<Unit> {
        override fun accept(t: Unit) {
            with(RecordSession.instance) {
                frontCamera = !frontCamera
                recorder!!.switchCamera(frontCamera)
            }
        }
    }

    // 状态：1 录制中，4 已暂停，2 未录制
    private class RecordControlConsumer(val kind: Int, val target: LiteCameraActivity) : Consumer<Unit> {
        /**
         * kind picks the button: 0 is close, 1 is the pause/resume toggle and 2 is finish. Each
         * branch reads and writes the shared session state.
         */
        override fun accept(t: Unit) {
            RecordSession.instance.apply {
                when (kind) {
                    0 -> {
                        target.onBackPressed()
                    }

                    1 -> {
                        // While recording (1), a tap pauses and shows the paused look. It also
                        // clears previewing, so a later onStart starts the preview again.
                        if (state == 1) {
                            target.animateRecordState(true)
                            previewing = false
                            recorder?.run {
                                if (state == 1) {
                                    pauseRecord()
                                    state = 4
                                }
                            }
                        } else {
                            // Resuming is allowed only below the active limit. With maxDuration
                            // 15000 and recordMillis 12000 it resumes. At 15000 ms, or with a
                            // maxDuration other than 15000 or 60000, nothing happens.
                            if (target.paramConfig.maxDuration == 15000 && target.recordMillis < 15000) {
                                target.animateRecordState(false)
                                previewing = true
                                recorder?.run {
                                    // Only a paused session (4) is resumed and moved back to 1.
                                    if (state == 4) {
                                        resumeRecord()
                                        state = 1
                                    }
                                }
                            } else if (target.paramConfig.maxDuration == 60000 && target.recordMillis < 60000) {
                                target.animateRecordState(false)
                                previewing = true
                                recorder?.run {
                                    if (state == 4) {
                                        resumeRecord()
                                        state = 1
                                    }
                                }
                            }
                        }
                    }
                    2 -> {
                        if (state == 4 || state == 1) {
                            // Finishing needs at least 5000 ms recorded. State moves to 2 before
                            // stopRecord is called, and the result then arrives through
                            // onRecordComplete.
                            if (target.recordMillis >= 5000) {
                                recorder?.run {
                                    if (state == 1 || state == 4) {
                                        state = 2
                                        stopRecord()
                                    }
                                }
                            } else {
                                // Shown when the finish button is tapped with less than 5 s
                                // recorded.
                                ToastHelper.show(target, "亲！录制时间要大于5秒哦！")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Built lazily and shared by every preview start. The mode listener changes maxDuration in
     * place, and only 15000 and 60000 are recognized by the resume logic and the progress display.
     * minDuration 5000 matches the 5 s check on finishing.
     */
    val paramConfig: TXRecordCommon.TXUGCSimpleConfig by lazy {
        TXRecordCommon.TXUGCSimpleConfig().apply {
            videoQuality = 2
            isFront = true
            minDuration = 5 * 1000
            maxDuration = 15 * 1000
            touchFocus = false
        }
    }

    /**
     * Confirming clears previewing, resets the session and deletes the video and cover files if
     * they exist as plain files. It then deletes the recorder's recorded parts and finishes. Lazy,
     * so the dialog is built on the first back press.
     */
    private val abandonDialog by lazy {
        ConfirmDialog(this, "确定要放弃吗", "取消", "放弃").apply {
            listener = object : ConfirmDialog.ConfirmListener {
                override fun onConfirm() {
                    // 清理数据
                    RecordSession.instance.run {
                        previewing = false
                        reset()
                        File(videoPath).run {
                            if (exists() && !isDirectory) delete()
                        }
                        File(coverPath).run {
                            if (exists() && !isDirectory) delete()
                        }
                        recorder?.run { partsManager.deleteAllParts() }
                    }
                    finish()
                }
            }
        }
    }

    /**
     * Plain filled oval, used in onCreate as the background of the four circle views.
     */
    fun createCircleDrawable(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            useLevel = false
        }
    }

    /**
     * Back never leaves directly; it opens the abandon dialog. The close button (kind 0) takes the
     * same route.
     */
    override fun onBackPressed() {
        abandonDialog.show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        with(RecordSession.instance) {
            // Preview restarts with the current config, and switchCamera re-applies the session's
            // facing. Recording is paused first and is not resumed here; the session and the
            // button show it paused, so the next tap resumes it.
            recorder!!.run {
                stopCameraPreview()
                pauseRecord()
                startCameraSimplePreview(paramConfig, video_view)
                switchCamera(frontCamera)
            }
            // Only a session that was recording (1) moves to 4 and gets the paused look. A session
            // already paused or idle keeps its state.
            if (state == 1) {
                animateRecordState(true)
                state = 4
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lite_camera)
        with(RecordSession.instance) {
            if (recorder == null) {
                recorder = TXUGCRecord.getInstance(appContext)
                recorder?.run {
                    //设置分辨率
                    setVideoResolution(2)
                    //设置画面比例
                    setAspectRatio(0)
                    setZoom(1)
                    setVideoRenderMode(2)
                    //设置录制速度
                    setRecordSpeed(2)
                }
            }
            state = 2
            recorder?.setVideoRecordListener(this@LiteCameraActivity)
            frontCamera = true

            // 生成视频文件路径
            val videoDir = appContext.getExternalFilesDir(null)
            // If the external files dir is unavailable, the path becomes the empty string and an
            // error is logged. Otherwise the file goes in a txrtmp subfolder, named from the local
            // date and time to the second in yyyyMMdd_HHmmss form.
            videoPath = if (videoDir == null) {
                Log.e("VideoPathUtil", "generateVideoPath sdcardDir is null")
                ""
            } else {
                val dir = File("$videoDir${File.separator}txrtmp")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                // Time is cut to whole seconds and then restored to milliseconds by appending
                // three zeros. For example, 12345 ms becomes "12" and then 12000, so the name
                // carries no sub-second part.
                val time = (System.currentTimeMillis() / 1000L).toString()
                val fileName = String.format(
                    "TXVideo_%s.mp4",
                    SimpleDateFormat("yyyyMMdd_HHmmss").format(Date((time + "000").toLong()))
                )
                "$dir/$fileName"
            }

            // 生成封面文件路径
            val coverDir = appContext.getExternalFilesDir(null)
            // Built the same way as the video path, with a thumbnail_ prefix and .jpg. The two
            // names come from separate clock reads, so their seconds can differ.
            coverPath = if (coverDir == null) {
                Log.e("VideoPathUtil", "generateVideoPath sdcardDir is null")
                ""
            } else {
                val dir = File("$coverDir${File.separator}txrtmp")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val time = (System.currentTimeMillis() / 1000L).toString()
                val fileName = String.format(
                    "thumbnail_%s.jpg",
                    SimpleDateFormat("yyyyMMdd_HHmmss").format(Date((time + "000").toLong()))
                )
                "$dir/$fileName"
            }
        }
        // Mode 2 sets the 15 s limit and mode 3 the 60 s limit. Either way the preview is
        // restarted with the changed config and the current facing is applied again. Other mode
        // values leave the config untouched.
        record_mode_time.setOnRecordModeListener(object : RecordTimeView.RecordModeListener {
            override fun onModeChanged(mode: Int) {
                if (mode == 2) {
                    paramConfig.maxDuration = 15 * 1000
                    with(RecordSession.instance) {
                        recorder?.run {
                            stopCameraPreview()
                            startCameraSimplePreview(paramConfig, video_view)
                            switchCamera(frontCamera)
                        }
                    }
                } else if (mode == 3) {
                    paramConfig.maxDuration = 60 * 1000
                    with(RecordSession.instance) {
                        recorder?.run {
                            stopCameraPreview()
                            startCameraSimplePreview(paramConfig, video_view)
                            switchCamera(frontCamera)
                        }
                    }
                }
            }
        })
        view_normal_out.background = createCircleDrawable(ContextCompat.getColor(this, R.color.color_33FFFFFF))
        view_normal_in.background = createCircleDrawable(ContextCompat.getColor(this, R.color.color_white))
        view_shot_mid.background = createCircleDrawable(ContextCompat.getColor(this, R.color.color_33FFFFFF))
        view_shot_in.background = createCircleDrawable(ContextCompat.getColor(this, R.color.color_white))


        // State is set to 1 before startRecord is called. The idle controls are hidden and the
        // recording controls shown only when startRecord returns 0.
        layout_normal.setOnClickListener {
            with(RecordSession.instance) {
                state = 1
                recorder!!.run {
                    // 返回 0 表示开始录制成功
                    if (startRecord(videoPath, coverPath) == 0) {
                        layout_shot.visibility = View.VISIBLE
                        tv_record_time.visibility = View.VISIBLE
                        layout_normal.visibility = View.INVISIBLE
                        tv_switch_camera.visibility = View.INVISIBLE
                        record_mode_time.visibility = View.INVISIBLE
                    }
                }
            }
        }

        // Each button takes only the first click in any one second, so rapid taps cannot switch
        // the camera or toggle pause and resume twice.
        tv_switch_camera.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(
                SwitchCameraConsumer
            )
        iv_close_record.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(
                RecordControlConsumer(0, this)
            )
        layout_shot.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(
                RecordControlConsumer(1, this)
            )
        tv_record_next.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe(
                RecordControlConsumer(2, this)
            )

    }

    /**
     * For each of the codes 4, 1 and 2, the recorder is paused, detached from this listener,
     * stripped of its parts and released. The session's reference is cleared so the next onCreate
     * builds a new one.
     */
    override fun onDestroy() {
        super.onDestroy()
        with(RecordSession.instance) {
            previewing = false
            recorder?.run {
                when (state) {
                    4, 1, 2 -> {
                        pauseRecord()
                        setVideoRecordListener(null)
                        partsManager.deleteAllParts()
                        recorder?.release()
                        recorder = null
                    }
                }
            }
            state = 2
        }

    }

    /**
     * Events are ignored; only progress and completion are handled.
     */
    override fun onRecordEvent(event: Int, bundle: Bundle?) {

    }

    /**
     * Arrives after stopRecord. Passes the last progress value and the result's paths to the
     * upload screen, then closes this one.
     */
    override fun onRecordComplete(txRecordResult: TXRecordCommon.TXRecordResult) {
        with(RecordSession.instance) {
            state = 2
        }
        UploadVideoActivity.start(this, recordMillis, txRecordResult.videoPath, txRecordResult.coverPath)
        finish()

    }

    /**
     * Stores the elapsed time and shows the next button from 5000 ms on. The shown seconds are
     * capped at the active limit, so 16200 ms under the 15 s limit shows 15.0秒.
     */
    override fun onRecordProgress(milliSecond: Long) {
        Log.e("======onRecordProgress", milliSecond.toString())
        recordMillis = milliSecond
        val seconds = milliSecond.toFloat() / 1000F
        if (milliSecond >= 5 * 1000) {
            tv_record_next.visibility = View.VISIBLE
        }
        val second = if (paramConfig.maxDuration == 15000 && seconds > 15) {
            15F
        } else if (paramConfig.maxDuration == 60000 && seconds > 60) {
            60F
        } else {
            seconds
        }
        tv_record_time.text = "${String.format(Locale.CHINA, "%.1f", second)}秒"
        // Ring progress is a percentage of the limit, for example 7500 / 15000 × 100 = 50. Unlike
        // the text, it is not capped.
        if (paramConfig.maxDuration == 15000) {
            cpb_record_progress.setProgress(
                milliSecond / 15000F * 100
            )
        } else if (paramConfig.maxDuration == 60000) {
            cpb_record_progress.setProgress(
                milliSecond / 60000F * 100
            )
        }
    }

    override fun onStart() {
        super.onStart()
        with(RecordSession.instance) {
            // The preview starts only when previewing is false, and the flag is set first. Because
            // pausing clears the flag, the preview is started again when the screen returns after
            // a pause.
            if (!previewing) {
                previewing = true
                recorder?.run {
                    startCameraSimplePreview(paramConfig, video_view)
                    switchCamera(frontCamera)
                }
            }
        }

    }

    override fun onStop() {
        super.onStop()
        with(RecordSession.instance) {
            // Runs on every stop, including when the screen merely goes to the background.
            reset()
        }
    }

    companion object {
        const val DEFAULT_MODE = 0

    }
}
