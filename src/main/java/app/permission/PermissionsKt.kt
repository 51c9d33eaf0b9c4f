/*
 * Routes MainActivity's storage-permission result for request code 0x01 to its granted or
 * never-ask-again callback.
 */
package app.permission

import android.Manifest
import com.pridador.video.ui.main.activity.MainActivity
import permissions.dispatcher.PermissionUtils

private val storagePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * 权限申请结果
 */
fun MainActivity.handleStoragePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode == 0x01) {
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            onStoragePermissionGranted()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
            onStoragePermissionNeverAskAgain()
        }
    }
}
