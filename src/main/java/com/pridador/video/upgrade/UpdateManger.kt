/*
 * Asks the server for the latest app version and reports the result through a single
 * UpdateListener. getInstance keeps one instance built on the application context. Callers set the
 * listener and then call check, which sends the installed versionName and compares the server's
 * version with isNewer. It then calls onUpdate or onNoUpdate, always followed by onCheckComplete.
 * The checking flag, which isChecking exposes, stays true from the start of check until the
 * request succeeds, fails or is disposed.
 */
package com.pridador.video.upgrade

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.shared.video.api.MainApi
import com.pridador.http.HException
import com.pridador.http.PostJsonBodyBuilder
import com.pridador.video.bean.UpgradeAppBean
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import common.core.net.ResultCallback
import common.core.net.ServiceLocator
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Asks the server for the latest version and tells the listener whether it is newer than the
 * installed one.
 */
class UpdateManger private constructor(private val context: Context) {

    /**
     * Only one listener is held, and setting another replaces it. With none set, results are
     * dropped.
     */
    private var listener: UpdateListener? = null
    private var checking = false

    fun setUpdateListener(listener: UpdateListener) {
        this.listener = listener
    }

    fun isChecking(): Boolean = checking

    // The request ends with the activity, so the listener is never called after it is destroyed.
    fun check(fromUser: Boolean, activity: FragmentActivity) {
        checking = true
        // PackageInfo.versionName can be null, so it falls back to "", which isNewer reads as
        // version 0.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        ServiceLocator.create(MainApi::class.java)
            .checkUpdate(PostJsonBodyBuilder().add("major", hashMapOf("versionName" to installed)).build())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { checking = false }
            .compose(AndroidLifecycle.createLifecycleProvider(activity).bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ResultCallback<UpgradeAppBean>() {
                override fun onSuccess(data: UpgradeAppBean?) {
                    // A null payload counts as no update.
                    if (data != null && isNewer(data.updateData.version, installed)) {
                        listener?.onUpdate(data)
                    } else {
                        listener?.onNoUpdate()
                    }
                    // success is true only on this path, and fromUser is passed through unchanged.
                    listener?.onCheckComplete(true, fromUser)
                }

                override fun onError(e: HException) {
                    // A failed check is reported as no update, then as an unsuccessful completion.
                    listener?.onNoUpdate()
                    listener?.onCheckComplete(false, fromUser)
                }
            })
    }

    // Compares dot-separated versions part by part as numbers, e.g. 1.10.0 > 1.9.3.
    private fun isNewer(server: String, installed: String): Boolean {
        // Parts that are not numbers become 0, e.g. "2.0-beta" gives [2, 0].
        val serverParts = server.split(".").map { it.toIntOrNull() ?: 0 }
        val installedParts = installed.split(".").map { it.toIntOrNull() ?: 0 }
        // Missing trailing parts count as 0, so 1.2 and 1.2.0 are equal. For 1.10.0 against 1.9.3,
        // the second part gives 10 - 9 = 1 > 0, so the server version is newer.
        for (i in 0 until maxOf(serverParts.size, installedParts.size)) {
            val diff = serverParts.getOrElse(i) { 0 } - installedParts.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        // Equal versions are not newer.
        return false
    }

    /**
     * Per check, exactly one of onUpdate and onNoUpdate is called, then onCheckComplete.
     */
    interface UpdateListener {
        fun onUpdate(upgradeAppBean: UpgradeAppBean)
        fun onNoUpdate()
        fun onCheckComplete(success: Boolean, fromUser: Boolean)
    }

    companion object {
        /**
         * Only the application context is stored, so the single instance does not hold on to an
         * activity.
         */
        private var instance: UpdateManger? = null

        /**
         * The first caller's context is used, and later contexts are ignored.
         */
        fun getInstance(context: Context): UpdateManger =
            instance ?: UpdateManger(context.applicationContext).also { instance = it }
    }
}
