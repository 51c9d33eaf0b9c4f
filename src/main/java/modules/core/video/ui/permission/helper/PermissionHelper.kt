package modules.core.video.ui.permission.helper

import android.app.Activity

object PermissionHelper {

    // EditUserInfoActivity asks for no permission, so no request code has work to do.
    fun handleResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
    }
}
