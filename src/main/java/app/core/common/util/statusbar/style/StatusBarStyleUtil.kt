package app.core.common.util.statusbar.style

import android.app.Activity
import com.pridador.delegatelib.BaseActivity

object StatusBarStyleUtil {

    // Re-applies the status-bar colour the screen asks for.
    fun applyStyle(activity: Activity) {
        if (activity is BaseActivity) {
            activity.window.statusBarColor = activity.getStatusBarColor()
        }
    }
}
