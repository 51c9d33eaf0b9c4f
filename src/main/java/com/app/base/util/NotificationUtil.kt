/*
 * Sends the user to the system page where this app's notifications can be switched on.
 */
package com.app.base.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object NotificationUtil {

    // Opens this app's notification settings (the app details page before Android 8).
    fun openNotificationSettings(context: Context) {
        // The notification settings action exists from API 26 and takes the package as an extra,
        // not as a URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }
        // Pass an Activity here, since no FLAG_ACTIVITY_NEW_TASK is set and other contexts need
        // that flag.
        context.startActivity(intent)
    }
}
