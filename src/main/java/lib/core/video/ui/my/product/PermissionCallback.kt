/*
 * Handles the two buttons of the permission-settings dialog shown by MyProductFragment.
 */
package lib.core.video.ui.my.product

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.app.video.ui.dialog.PermissionSettingDialog
import com.pridador.video.ui.my.fragment.MyProductFragment

/** "Go to settings" opens this app's details page; cancel does nothing. */
class PermissionCallback(private val fragment: MyProductFragment) : PermissionSettingDialog.OnDialogClickListener {
    /**
     * The "package" Uri with this app's own package name is what makes the settings screen open
     * this app's page, where denied permissions can be changed.
     */
    override fun onConfirm() {
        fragment.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", fragment.requireContext().packageName, null)))
    }

    override fun cancel() {
    }
}
