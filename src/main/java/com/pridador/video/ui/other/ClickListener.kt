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
class ClickListener(private val code: Int, private val a: UploadVideoActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        when (code) {
            0 -> a.onBackPressed()
            1 -> publish()
            2 -> if (a.coverAdapter.covers.isEmpty()) loadCovers(v) else showChosenCover()
            3 -> {
                v.requestFocus()
                (a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(v, 0)
            }
        }
    }

    // Same source choice as the player and the first cover.
    private fun source(): String {
        return if (a.intent.hasExtra("uri") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) a.uploadUri
        else "file://${a.videoPath}"
    }

    // Saves the record for the stored user, then hands it to the upload service.
    private fun publish() {
        if (a.isPublishing) return
        val user = a.userInfo
        if (user == null) {
            BindPhoneActivity.start(a)
            return
        }
        a.isPublishing = true
        val selected = a.coverAdapter.getSelectedPosition()
        val video = VideoEntity(
            userId = user.userId,
            status = 0,
            name = a.majorMap["description"] as? String ?: "",
            duration = a.intent.getLongExtra("duration", 0L),
            key = "",
            coverTime = if (selected == -1) 0L else a.timeList[selected],
            localPath = a.videoPath,
            tempPath = a.intent.getStringExtra("cover_path") ?: ""
        )
        Completable.fromAction { a.videoDao.insert(video) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                a.startService(Intent(a, UploadVideoService::class.java).putExtra("user_id", user.userId))
                a.finish()
            }, { a.isPublishing = false })
    }

    // Frames spread over the video (times in ms) become the cover choices; the button waits meanwhile.
    private fun loadCovers(button: View) {
        button.isEnabled = false
        val duration = a.intent.getLongExtra("duration", 0L)
        val source = source()
        val context = a.applicationContext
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
                    a.timeList.add(it.first)
                    a.coverAdapter.covers.add(it.second)
                }
                a.coverAdapter.notifyDataSetChanged()
            }, {})
    }

    // Shows the chosen frame as the cover.
    private fun showChosenCover() {
        val selected = a.coverAdapter.getSelectedPosition()
        if (selected == -1) return
        val options = RequestOptions().frame(a.timeList[selected] * 1000)
        Glide.with(a).load(source()).apply(options).into(a.findViewById<ImageView>(R.id.iv_first_cover))
        Glide.with(a).load(source()).apply(options).into(a.coverImageView)
    }

    companion object {
        private const val COVER_COUNT = 8
    }
}
