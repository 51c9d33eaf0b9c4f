/*
 * Downloads an update APK and hands it to the system installer. onStartCommand reads the "url" and
 * "is_force" extras, registers a connectivity receiver, builds the notification and its channel,
 * and starts a DownloadTask for this service. downloadApk streams the file into app-specific
 * external storage, updating the notification and posting RxBus progress events as it goes; when
 * storage is unmounted or the response is not 200, it sends message 2. The messageHandler branches
 * reset DownloadController.downloading (except for unknown codes), unregister the receiver and
 * stop the service; code 0 first starts installation from the apkFile property. The notification
 * builder and manager are created in onStartCommand and dereferenced with !! later, so that method
 * must run before any download or failure message.
 */
package com.pridador.video.upgrade

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.storage.StorageManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.cylara.app.R
import com.pridador.video.application.MeiShiApplication
import com.pridador.video.ui.other.InstallPermissionActivity
import com.pridador.video.ui.other.UpdateProgressActivity

import lib.common.data.download.DownloadController
import lib.common.data.download.DownloadTask
import lib.common.data.download.HttpConnectionWrapper
import lib.common.data.download.HttpUtils
import lib.common.data.download.MessageHandler
import app.core.base.bus.RxBus
import lib.common.network.NetworkStatusChecker
import lib.common.util.format.FileSizeFormatter
import lib.common.util.view.toast.ToastAttachListener
import lib.common.util.view.toast.ToastHolder
import lib.common.util.view.toast.ToastManager

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.HashMap

/**
 * @Description 更新服务
 */
class UpdateService : Service() {

    /**
     * The launcher drawable's resource id is used as the notification id, so every notify and
     * cancel call targets the same single notification, and each update replaces it.
     */
    private var notificationId = R.drawable.ic_launcher
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null
    /**
     * Set in onStartCommand; unregisterNetworkReceiver nulls it, so the several handler branches
     * that call it unregister at most once.
     */
    private var networkReceiver: NetworkCheckReceiver? = null
    /**
     * Read by handler branch 0; when it is null, no installer is started but the service still
     * stops.
     */
    var apkFile: File? = null
    /**
     * Installation is launched only while this is false.
     */
    private var installLaunched = false
    /**
     * Copied from the "is_force" extra and forwarded to InstallPermissionActivity when install
     * permission is missing.
     */
    private var isForce = false

    /**
     * Dispatches on msg.what: 0 installs, 2 reports failure, 3 stops quietly, and anything else
     * only unregisters and stops. The callback returns false, which under the Handler.Callback
     * contract leaves the message not marked as handled.
     */
    val messageHandler =
        MessageHandler(Handler.Callback { msg ->
            when (msg.what) {
                // Ends the download without installing and without changing the notification.
                3 -> {
                    DownloadController.getInstance(this@UpdateService).downloading = false
                    unregisterNetworkReceiver()
                    stopService(serviceIntent)
                }
                // 下载完成，安装
                0 -> {
                    apkFile?.let {
                        if (!installLaunched) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (packageManager.canRequestPackageInstalls()) {
                                    // Assigning flags replaces any earlier flags; NEW_TASK is then
                                    // added because the activity is started from a Service
                                    // context.
                                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    val contentUri = FileProvider.getUriForFile(
                                        applicationContext,
                                        "com.cylara.app.provider",
                                        it
                                    )
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                    startActivity(intent)
                                    notificationManager?.cancel(notificationId)
                                } else {
                                    // Without install permission, the File (which is Serializable)
                                    // is handed to InstallPermissionActivity, and the notification
                                    // is cancelled.
                                    val intent = Intent(
                                        this@UpdateService,
                                        InstallPermissionActivity::class.java
                                    );
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.putExtra("file", it);
                                    intent.putExtra("is_force", isForce);
                                    startActivity(intent)
                                    notificationManager?.cancel(notificationId)
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                val contentUri = FileProvider.getUriForFile(
                                    applicationContext,
                                    "com.cylara.app.provider",
                                    it
                                )
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                startActivity(intent)
                                notificationManager?.cancel(notificationId)
                            } else {
                                intent.setDataAndType(
                                    Uri.fromFile(it),
                                    "application/vnd.android.package-archive"
                                );
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                notificationManager?.cancel(notificationId)
                            }
                        }
                    }

                    // Runs whether or not an installer was started, so the service always stops
                    // after code 0.
                    DownloadController.getInstance(this@UpdateService).downloading = false
                    unregisterNetworkReceiver()
                    stopService(serviceIntent)
                }
                // 下载失败
                2 -> {
                    // A null or non-String obj, and also an empty string, fall back to the generic
                    // failure text.
                    var msgString: String = msg.obj as? String ?: getString(R.string.downFailToast)
                    if (msgString.isEmpty()) {
                        msgString = getString(R.string.downFailToast)
                    }
                    DownloadController.getInstance(this@UpdateService).downloading = false
                    unregisterNetworkReceiver()
                    // Turns the notification into a dismissible warning; setProgress(0, 0, false)
                    // removes the progress bar.
                    notificationBuilder!!.run {
                        setProgress(0, 0, false)
                        setOngoing(false)
                        setSmallIcon(android.R.drawable.stat_sys_warning)
                        setTicker(msgString)
                        setContentText(msgString)
                        notificationManager!!.notify(
                            notificationId,
                            notificationBuilder!!.build()
                        )
                    }
                    // The toast always shows the generic failure string, not msgString.
                    MeiShiApplication.instance.run {
                        val text = getString(R.string.downFailToast)
                        // 全局共用一个 Toast，首次使用时创建
                        if (ToastManager.holder == null) {
                            val appContext = applicationContext
                            val toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT)
                            ToastHolder.attach(toast.view, ToastAttachListener(appContext, toast))
                            val holder = ToastHolder(appContext, toast)
                            ToastManager.holder = holder
                            holder.toast.setGravity(0, 0, 0)
                        }
                        // Failures while showing the toast are printed and swallowed, so
                        // stopService below still runs.
                        try {
                            ToastManager.holder?.let {
                                it.toast.setText(text)
                                it.toast.show()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }

                    stopService(serviceIntent)
                }
                else -> {
                    // Unknown codes leave DownloadController.downloading unchanged.
                    unregisterNetworkReceiver()
                    stopService(serviceIntent)
                }
            }
            false
        })

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system passes a null intent when it restarts the service; nothing can be downloaded
        // without the extras, so the service stops.
        if (intent == null) {
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }
        // Handler branches call stopService(serviceIntent), so a message handled before this
        // assignment would throw UninitializedPropertyAccessException.
        this.serviceIntent = intent
        // The receiver stays registered for CONNECTIVITY_ACTION until a handler branch unregisters
        // it.
        this.networkReceiver = NetworkCheckReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(this.networkReceiver, intentFilter)
        val url: String? = intent.getStringExtra("url")
        isForce = intent.getBooleanExtra("is_force", false)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val largeIcon =
            BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        // The channel id must match the one created below, or the notification is not shown on
        // Android O and later.
        notificationBuilder = NotificationCompat.Builder(
            this,
            "upgrde$packageName"
        ).apply {
            setContentTitle(getString(R.string.update_tips_title))
            setLargeIcon(largeIcon)
            setSmallIcon(android.R.drawable.stat_sys_download)
            setAutoCancel(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "upgrde$packageName",
                    "美视",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            channel.enableLights(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager?.createNotificationChannel(channel)
        }
        // url!! throws if the "url" extra is absent.
        val downloadTask = DownloadTask(this, url!!)
        downloadTask.start()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private lateinit var serviceIntent: Intent

    /**
     * Not an inner class, so it holds no reference to the service; each connectivity change just
     * calls NetworkStatusChecker.check.
     */
    class NetworkCheckReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            NetworkStatusChecker.check()
        }
    }

    fun unregisterNetworkReceiver() {
        networkReceiver?.let { unregisterReceiver(it) }
        networkReceiver = null
    }

    /**
     * Returns the written file, or null after sending message 2 when storage is not mounted or the
     * status is not 200. Exceptions from the connection or the streams propagate to the caller
     * after the finally block has closed everything.
     */
    fun downloadApk(url: String): File? {
        var outputStream: FileOutputStream? = null
        var inputStream: InputStream? = null
        var bufferedInputStream: BufferedInputStream? = null
        var apkFile: File? = null
        var mExternalStorageAvailable: Boolean
        mExternalStorageAvailable =
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        // On N and later, the primary storage volume's state replaces the Environment check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val storageManager = getSystemService(STORAGE_SERVICE) as StorageManager
            val volume = storageManager.primaryStorageVolume
            mExternalStorageAvailable = Environment.MEDIA_MOUNTED == volume.state
        }

        if (!mExternalStorageAvailable) {
            // removeMessages(2) before sending keeps at most one queued failure message.
            val message = messageHandler.obtainMessage(2)
            messageHandler.handler.removeMessages(2)
            messageHandler.sendMessage(message)
            bufferedInputStream.closeQuietly()
            inputStream.closeQuietly()
            outputStream.closeQuietly()
            return apkFile
        }

        var httpConnection: HttpConnectionWrapper? = null
        try {
            httpConnection =
                HttpConnectionWrapper(HttpUtils.openConnection(url, 0, HashMap()))
            // The input stream is opened before the status check; for codes of 400 and above,
            // HttpURLConnection throws here, so those errors leave as exceptions rather than as
            // message 2.
            inputStream = httpConnection.connection.inputStream

            // The length is -1 when the server sends none; the Long variant avoids int overflow on
            // N and later.
            val contentLength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                httpConnection.connection.contentLengthLong
            else
                httpConnection.connection.contentLength.toLong()

            val statusCode = httpConnection.responseCode()
            if (statusCode != HttpURLConnection.HTTP_OK) {
                val message = messageHandler.obtainMessage(2)
                messageHandler.handler.removeMessages(2)
                messageHandler.sendMessage(message)
                return apkFile
            }

            notificationBuilder!!.run {
                setOngoing(true)
                setProgress(100, 0, false)
                setContentText(getString(R.string.downloadingTitle))
                notificationManager!!.notify(notificationId, notificationBuilder!!.build())
            }

            // 安装包路径
            val updateDir =
                File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "update")
            val apkPath = File(updateDir, "$packageName.apk")
            apkFile = apkPath
            // mkdirs does nothing when the directory already exists, so both branches just ensure
            // the directory is there.
            if (!updateDir.exists()) {//如果文件夹不存在 则新建文件夹
                updateDir.mkdirs()
            } else if (updateDir.isDirectory) {//如果文件夹存在 切确认是文件夹 则新建文件夹
                updateDir.mkdirs()
            }

            // Any leftover APK is deleted before the new one is written.
            if (apkPath.exists()) {
                HttpUtils.deleteFile(apkPath.absolutePath)
            }

            bufferedInputStream = BufferedInputStream(inputStream)

            outputStream = FileOutputStream(apkPath)
            val tmp = ByteArray(1024)
            var len: Int
            var readedSize = 0f
            var progress = 0
            while (true) {
                len = bufferedInputStream.read(tmp)
                if (len == -1) {
                    break
                }
                outputStream.write(tmp, 0, len)
                readedSize += len
                // Example: 1,024,000 bytes read of 5,000,000 gives 20. With an unknown length,
                // every chunk reports 100.
                val percent =
                    if (contentLength > 0) (readedSize * 100 / contentLength).toInt() else 100

                // The first chunk always updates. After that, an update happens only when percent
                // exceeds progress + 10, and progress grows by just 10 per update. Trace: after 0
                // comes progress 10, then the next update needs 21 and sets 20, then 31, and so
                // on. With an unknown length, updates stop once progress reaches 90.
                if (progress != 0 && percent - 10 <= progress) {
                    continue
                }
                progress += 10
                notificationBuilder!!.run {
                    setProgress(100, percent, false)
                    setContentText(formatProgress(readedSize.toLong(), contentLength))
                    // Events are posted only when RxBus has observers.
                    RxBus.getInstance().run {
                        if (hasObservers()) {
                            post(UpdateProgressActivity.ProgressEvent(percent))
                        }
                    }

                    notificationManager!!.notify(notificationId, notificationBuilder!!.build())
                }
            }
            // The throttle may skip the last chunk, so observers get a final 100 here; the
            // notification itself is not moved to 100.
            RxBus.getInstance().run {
                if (hasObservers()) {
                    post(UpdateProgressActivity.ProgressEvent(100))
                }
            }
            return apkFile
        } finally {
            // This runs on success, on the early non-200 return and on exceptions, closing the
            // streams and disconnecting the connection.
            bufferedInputStream.closeQuietly()
            inputStream.closeQuietly()
            outputStream.closeQuietly()
            httpConnection?.disconnect()
        }
    }

    /**
     * Works on null receivers, so streams that were never opened can be passed; close errors are
     * ignored.
     */
    private fun Closeable?.closeQuietly() {
        if (this == null) {
            return
        }
        try {
            close()
        } catch (e: Throwable) {
        }
    }

    private fun formatProgress(currentSize: Long, totalSize: Long): String {
        // With no known total, only the downloaded size is shown: 512,000 bytes gives 500 KB as
        // "500K", and 3,145,728 bytes gives 3072 KB as "3.0M". The number format follows the
        // default locale.
        if (totalSize <= 0) {
            val sizeM = currentSize / 1024
            val size = if (sizeM < 1024) {
                String.format("%dK", sizeM)
            } else {
                String.format("%.1fM", sizeM / 1024f)
            }
            return String.format("正在下载 %1\$s", size);
        } else {
            // With a known total, both sizes are formatted by FileSizeFormatter.
            return String.format(
                "正在下载 %1\$s/%2\$s",
                FileSizeFormatter.format(currentSize),
                FileSizeFormatter.format(totalSize)
            );
        }
    }
}
