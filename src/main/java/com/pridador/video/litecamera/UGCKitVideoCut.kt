/*
 * Previews the host's video in a loop from VideoCutConfig's start time and grabs the frame at that
 * start for the thumbnail. The source is read from the hosting TCVideoCutActivity each time it is
 * used. release stops playback and frees the TXVideoEditer.
 */
package com.pridador.video.litecamera

import android.app.AlertDialog
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.video.edit.cut.OnCutListener
import app.video.edit.cut.VideoCutConfig
import com.cylara.app.R
import com.tencent.ugc.TXVideoEditer
import kotlinx.android.synthetic.main.view_video_cut.view.*

/**
 * Cut view of TCVideoCutActivity: previews the host's video from the cut start, shows the frame
 * there as thumbnail, and asks before the cut is finished.
 */
class UGCKitVideoCut @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val editer = TXVideoEditer(context)
    private var handleListener: OnHandleListener? = null
    private var cutListener: OnCutListener? = null
    private var videoOpened = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_cut, this, true)
        // Once the video is ready, hides the spinner that showLoadingDialog shows and makes the
        // preview loop.
        vv_cut_preview.setOnPreparedListener {
            it.isLooping = true
            pb_cut_loading.visibility = View.GONE
        }
    }

    // The host chooses its source the same way: the content uri from Android 10 on, else the path.
    private val source: String?
        get() {
            // The cast throws when this view sits in any other context.
            val host = context as TCVideoCutActivity
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) host.videoUriPath else host.videoPath
        }

    fun showLoadingDialog() {
        pb_cut_loading.visibility = View.VISIBLE
    }

    fun showHandleDialog() {
        AlertDialog.Builder(context)
            .setMessage("确定结束视频裁剪吗？")
            .setPositiveButton("确定") { _, _ -> handleListener?.onHandle() }
            .setNegativeButton("取消", null)
            .show()
    }

    fun setHandleListener(listener: OnHandleListener) {
        handleListener = listener
    }

    fun setOnCutListener(listener: OnCutListener?) {
        cutListener = listener
    }

    fun startPlay() {
        // Only the first call sets the path. Later calls only seek and resume, so a changed source
        // is not reloaded.
        if (!videoOpened) {
            vv_cut_preview.setVideoPath(source)
            videoOpened = true
        }
        vv_cut_preview.seekTo(VideoCutConfig.getInstance().startTime.toInt())
        vv_cut_preview.start()
    }

    fun stopPlay() {
        vv_cut_preview.pause()
    }

    // The frame at the cut start (getFrameAtTime takes microseconds).
    fun reloadThumbnail() {
        val retriever = MediaMetadataRetriever()
        try {
            // A plain path parses to a Uri without a scheme, and this overload opens that as a
            // file path.
            retriever.setDataSource(context, Uri.parse(source))
            // For example, a startTime of 2500 becomes 2500000 µs. A null frame clears the image.
            iv_cut_thumbnail.setImageBitmap(retriever.getFrameAtTime(VideoCutConfig.getInstance().startTime * 1000))
        } finally {
            // Runs in finally, so a failing setDataSource or frame grab still frees the retriever.
            // The exception still reaches the caller.
            retriever.release()
        }
    }

    fun release() {
        vv_cut_preview.stopPlayback()
        editer.release()
    }

    fun interface OnHandleListener {
        fun onHandle()
    }
}
