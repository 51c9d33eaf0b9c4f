package c0.x

import android.app.Activity
import app.core.common.util.statusbar.style.StatusBarStyleUtil

object a_2 {

    @JvmStatic
    fun a(activity: Activity) {
        StatusBarStyleUtil.applyStyle(activity)
    }
}
