/*
 * Switches the icon colour of an activity's status bar through WindowInsetsControllerCompat, which
 * handles the platform-level differences.
 */
package app.core.common.util.statusbar.mode

import android.app.Activity
import androidx.core.view.WindowInsetsControllerCompat

object StatusBarModeUtil {

    // light = dark status-bar icons, for light pages.
    fun setStatusBarMode(activity: Activity, light: Boolean) {
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = light
    }
}
