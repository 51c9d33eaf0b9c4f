/*
 * Runs the app-update flow under Robolectric: the About screen's check row, the forced-update
 * dialog, UpdateService's download into the external DCIM folder, the install-permission screen
 * and the installer intent. Before each test, the update manager's singleton and FileProvider's
 * cached roots are cleared, and storage is set to one mounted primary volume. Tests change the
 * backend's answer by writing through reflection into its "db" version record. They then read back
 * the intents, services, toasts, dialogs and notifications that the shadows recorded. Helpers that
 * fetch the next recorded start or stop take it off the queue, so each call consumes one.
 */
package com.cylara.app

import android.app.*
import android.content.Intent
import android.os.*
import android.os.storage.StorageManager
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import app.core.base.bus.RxBus
import com.pridador.video.ui.my.activity.AboutAppActivity
import com.pridador.video.ui.other.*
import com.pridador.video.upgrade.*
import common.core.net.ServiceLocator
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest : BackendTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The download is expected here. The installer's content URI maps this file to the provider's
     * dcim root, giving dcim/update/com.cylara.app.apk.
     */
    private val apk get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "update/com.cylara.app.apk")
    /**
     * This is a getter, so it follows later changes to baseUrl.
     */
    private val link get() = "${ServiceLocator.baseUrl}download/app.apk"
    /**
     * This is the shown() form of the expected install intent. Its flags value is 0x1 or
     * 0x10000000, which is 268435457.
     */
    private val installer = "android.intent.action.VIEW content://com.cylara.app.provider/dcim/update/com.cylara.app.apk application/vnd.android.package-archive ${Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK}"

    @Before
    fun phoneWithStorage() {
        // Per-process state: a check an earlier test left open, FileProvider's roots in the first test's files dir.
        UpdateManger::class.java.field("instance").set(null, null)
        (FileProvider::class.java.field("sCache").get(null) as HashMap<*, *>).clear()
        storage(Environment.MEDIA_MOUNTED)
    }

    /**
     * Replaces every storage volume with one primary volume on the app's external files dir in the
     * given state.
     */
    private fun storage(state: String) = shadowOf(app.getSystemService(StorageManager::class.java)).run {
        resetStorageVolumeList()
        addStorageVolume(StorageVolumeBuilder("primary", app.getExternalFilesDir(null), "sd", Process.myUserHandle(), state).setIsPrimary(true).build())
    }

    private fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }
    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private fun Any.get(name: String) = javaClass.field(name).get(this)
    /**
     * Overwrites one field of the backend's version record, for example type set to force, or a
     * higher version string.
     */
    private fun version(field: String, value: String) = server.get("db").get("version").let { it.javaClass.field(field).set(it, value) }

    /**
     * A plain host activity calls startWith, and the About screen is then built from the intent it
     * recorded, so it gets whatever extras startWith sets.
     */
    private fun openAbout() = Robolectric.buildActivity(Activity::class.java).setup().get().let {
        AboutAppActivity.startWith(it)
        Robolectric.buildActivity(AboutAppActivity::class.java, shadowOf(it).nextStartedActivity).setup().get()
    }

    private fun AboutAppActivity.check() = findViewById<View>(R.id.layout_check_update).performClick()
    /**
     * Starts UpdateService the way the update dialog does, with startId 1. It returns the
     * controller so a second start can follow.
     */
    private fun download(force: Boolean, url: String = link) = Robolectric.buildService(UpdateService::class.java,
        Intent().putExtra("url", url).putExtra("is_force", force)).create().startCommand(0, 1)
    /**
     * Polls until an activity start is recorded, then returns that start, which leaves the queue.
     */
    private fun started(): Intent { var i: Intent? = null; waitUntil { shadowOf(app).nextStartedActivity?.also { i = it } != null }; return i!! }
    /**
     * Turns the intent into one string so it can be compared with installer in a single assert.
     */
    private fun Intent.shown() = "$action $dataString $type $flags"
    /**
     * Gives null once no stopped service is left to read.
     */
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className
    private fun Dialog.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Dialog.canCancel() = findViewById<View>(R.id.tv_cancel).visibility == View.VISIBLE
    /**
     * A failed download must leave none of these receivers registered.
     */
    private fun listening() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is UpdateService.NetworkCheckReceiver }

    @Test
    fun aboutShowsTheVersionAndSendsANormalUpdateToTheMarket() {
        val about = openAbout()
        // Both labels show the installed version name.
        assertEquals("v 1.0.0 v 1.0.0", listOf(R.id.tv_app_version, R.id.tv_check_version).joinToString(" ") { about.findViewById<TextView>(it).text })
        about.check()
        about.check() // within the second: dropped
        assertNull(ShadowToast.getTextOfLatestToast())
        // Waits out the one-second window, so this tap runs a check and shows the checking toast.
        Thread.sleep(1100)
        about.check()
        assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast())
        val market = started()
        // A normal update opens the market page with only FLAG_ACTIVITY_NEW_TASK, which is
        // 268435456.
        assertEquals("market://details?id=com.cylara.app ${Intent.FLAG_ACTIVITY_NEW_TASK}", "${market.dataString} ${market.flags}")
        // Exactly one activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun forcedUpdateDownloadsTheApkAndOpensTheInstaller() {
        version("type", "force")
        // Subscribes before the download starts so every progress event is collected.
        val progress = RxBus.getInstance().toObservable(UpdateProgressActivity.ProgressEvent::class.java).test()
        val about = openAbout()
        about.check()
        // The dialog appears only once the check has answered.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("1.1.0 1. 新增短剧频道\n2. 优化播放流畅度", "${shadowOf(dialog).title} ${shadowOf(dialog).message}")
        // A forced update cannot be dismissed: the dialog is not cancelable and has no negative
        // button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the click's queued work so the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(about).nextStartedService
        assertEquals("$link true", "${start.getStringExtra("url")} ${start.extras!!["is_force"]}")

        // With install permission granted, the service goes straight to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildService(UpdateService::class.java, start).create().startCommand(0, 1)
        assertEquals(installer, started().shown())
        // The saved file matches the server's bytes exactly.
        assertArrayEquals(URL(link).readBytes(), apk.readBytes())
        assertEquals(100, progress.values().last().progress)
        assertEquals(UpdateService::class.java.name, stopped())
    }

    @Test
    fun installPermissionIsAskedForThenTheDownloadInstalls() {
        // Without install permission, the service opens InstallPermissionActivity and passes it
        // the APK file.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        download(force = false)
        val ask = started()
        assertEquals("${InstallPermissionActivity::class.java.name} $apk", "${ask.component!!.className} ${ask.getSerializableExtra("file")}")
        val activity = Robolectric.buildActivity(InstallPermissionActivity::class.java, ask).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && dialog.canCancel())
        // First the user comes back from settings without permission, and the dialog stays. Then
        // permission is granted, and the dialog closes.
        for (granted in listOf(false, true)) {
            dialog.tap(R.id.tv_confirm)
            val settings = shadowOf(activity).nextStartedActivityForResult
            // Settings opens for this package with request code 10012.
            assertEquals("${ACTION_MANAGE_UNKNOWN_APP_SOURCES} package:com.cylara.app 10012", "${settings.intent.action} ${settings.intent.dataString} ${settings.requestCode}")
            shadowOf(app.packageManager).setCanRequestPackageInstalls(granted)
            // The result is always RESULT_CANCELED, so only the package manager's permission state
            // decides the outcome.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
            assertEquals(!granted, dialog.isShowing)
        }
        assertEquals(installer, shadowOf(activity).nextStartedActivity.shown())
        assertTrue(activity.isFinishing)

        // Forced: no cancel, and it stays under the installer; else cancel closes it.
        for (force in listOf(true, false)) {
            val again = Robolectric.buildActivity(InstallPermissionActivity::class.java, ask.putExtra("is_force", force)).setup().get()
            assertEquals(!force, ShadowDialog.getLatestDialog().canCancel())
            ShadowDialog.getLatestDialog().tap(if (force) R.id.tv_confirm else R.id.tv_cancel)
            // Permission is still granted from the last loop round, so the forced screen opens the
            // installer and stays open.
            if (force) shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            assertEquals(!force, again.isFinishing)
        }
    }

    @Test
    fun versionsCompareAsNumbersAndAFailedCheckSaysSo() {
        // Compared as numbers, 9 is less than 10, so 1.10.0 is newer. Compared as strings, "1.9.3"
        // would sort after "1.10.0".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.3"
        version("version", "1.10.0")
        val about = openAbout()
        about.check()
        assertEquals("market://details?id=com.cylara.app", started().dataString)
        // Waits for the first check to finish so the next tap is not taken as part of it.
        waitUntil { !UpdateManger.getInstance(app).isChecking() }
        // Nothing listens on port 1 of the loopback address, so the check fails.
        ServiceLocator.baseUrl = "http://127.0.0.1:1/"
        Thread.sleep(1100)
        about.check()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.check_new_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedOrRepeatedDownloadsAreReportedNotCrashedOn() {
        val failed = app.getString(R.string.downFailToast)
        // There are two failure cases: storage unmounted, and a mounted volume with a URL the
        // server lacks (download/none).
        for ((state, url) in listOf(Environment.MEDIA_UNMOUNTED to link, Environment.MEDIA_MOUNTED to link.replace("app.apk", "none"))) {
            storage(state)
            download(force = true, url)
            waitUntil { stopped() == UpdateService::class.java.name }
            assertEquals(failed, ShadowToast.getTextOfLatestToast())
            // single() fails unless there is exactly one notification, including in the second
            // round.
            assertEquals(failed, shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentText)
            assertEquals(0, listening())
        }
        // One toast is shown per failure.
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)

        // A second start (立即更新 tapped again) while the first download runs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // startId 2 arrives on the same service before the first download ends.
        download(force = true).startCommand(0, 2)
        var stops = 0
        // Drains every recorded stop and waits until two have been counted.
        waitUntil { while (stopped() != null) stops++; stops == 2 }
        // The two starts together open the installer once.
        assertEquals(installer, started().shown())
    }
}
