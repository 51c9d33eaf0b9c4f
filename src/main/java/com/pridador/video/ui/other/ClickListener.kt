/*
 * Handles the upload screen's clicks, chosen by code, by reading and changing state held on
 * UploadVideoActivity: the cover frames and their times, the selected position, the publishing
 * flag and the description map. Frames are extracted on the cover control's first use, and later
 * clicks show the chosen frame. Publishing writes a VideoEntity through the activity's videoDao on
 * the io scheduler. Once the insert completes, it starts UploadVideoService with the user id and
 * closes the screen.
 */
package com.pridador.video.ui.other

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cylara.app.R
import com.pridador.baselib.util.ScreenUtil
import com.pridador.video.upload.UploadVideoService
import app.core.video.db.VideoEntity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Upload screen clicks: 0 back, 1 publish, 2 choose/confirm the cover, 3 the description field. */
class ClickListener(private val code: Int, private val activity: UploadVideoActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        when (code) {
            0 -> activity.onBackPressed()
            1 -> publish()
            // An empty cover list means the frames were never loaded, so that click extracts them.
            // Once frames exist, clicks apply the selection instead.
            2 -> if (activity.coverAdapter.covers.isEmpty()) loadCovers(view) else showChosenCover()
            3 -> {
                view.requestFocus()
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
            }
        }
    }

    // Same source choice as the player and the first cover.
    private fun source(): String {
        return if (activity.intent.hasExtra("uri") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activity.uploadUri
        else "file://${activity.videoPath}"
    }

    // Saves the record for the stored user, then hands it to the upload service.
    private fun publish() {
        // Guards against double taps. The flag is set before the insert and cleared only on
        // failure, since success closes the screen.
        if (activity.isPublishing) return
        val user = activity.userInfo
        if (user == null) {
            BindPhoneActivity.start(activity)
            return
        }
        activity.isPublishing = true
        val selected = activity.coverAdapter.getSelectedPosition()
        // The record starts with status 0 and an empty key. coverTime is 0 when no frame is
        // selected (-1), otherwise the chosen frame's time in ms. duration falls back to 0 when
        // the extra is missing.
        val video = VideoEntity(
            userId = user.userId,
            status = 0,
            name = activity.majorMap["description"] as? String ?: "",
            duration = activity.intent.getLongExtra("duration", 0L),
            key = "",
            coverTime = if (selected == -1) 0L else activity.timeList[selected],
            localPath = activity.videoPath,
            tempPath = activity.intent.getStringExtra("cover_path") ?: ""
        )
        // The insert runs off the main thread, and the record is saved before UploadVideoService
        // is started.
        Completable.fromAction { activity.videoDao.insert(video) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                activity.startService(Intent(activity, UploadVideoService::class.java).putExtra("user_id", user.userId))
                activity.finish()
            }, { activity.isPublishing = false })
    }

    // Frames spread over the video (times in ms) become the cover choices; the button waits meanwhile.
    private fun loadCovers(button: View) {
        // The button stays disabled until doFinally re-enables it, so a second tap cannot start a
        // second extraction.
        button.isEnabled = false
        val duration = activity.intent.getLongExtra("duration", 0L)
        val source = source()
        val context = activity.applicationContext
        // With COVER_COUNT 8 and a 16000 ms video, frames are taken at 0, 2000, 4000 and so on up
        // to 14000 ms, so no frame falls at the very end. Glide's frame option takes microseconds,
        // hence time * 1000.
        Observable.range(0, COVER_COUNT)
            .map { duration * it / COVER_COUNT }
            .map { time ->
                time to Glide.with(context).asBitmap().load(source)
                    .apply(RequestOptions().frame(time * 1000))
                    .submit(ScreenUtil.dp2px(60f), ScreenUtil.dp2px(80f)).get()
            }
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { button.isEnabled = true }
            .subscribe({ frames ->
                frames.forEach {
                    // timeList and covers are filled in step, so one adapter position indexes
                    // both.
                    activity.timeList.add(it.first)
                    activity.coverAdapter.covers.add(it.second)
                }
                activity.coverAdapter.notifyDataSetChanged()
            }, {})
    }

    // Shows the chosen frame as the cover.
    private fun showChosenCover() {
        val selected = activity.coverAdapter.getSelectedPosition()
        // With nothing selected, neither view changes.
        if (selected == -1) return
        val options = RequestOptions().frame(activity.timeList[selected] * 1000)
        // The first-cover view and coverImageView both get the same frame.
        Glide.with(activity).load(source()).apply(options).into(activity.findViewById<ImageView>(R.id.iv_first_cover))
        Glide.with(activity).load(source()).apply(options).into(activity.coverImageView)
    }

    companion object {
        private const val COVER_COUNT = 8
    }
}
