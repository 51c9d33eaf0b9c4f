/*
 * Asks the user to allow installs from unknown sources, then opens the system installer on an APK
 * file passed in the launching intent. onCreate shows the permission dialog, and its confirm
 * button opens the settings screen under request code 10012. onActivityResult checks the
 * permission on that result and either launches the installer or shows the dialog again. The
 * "is_force" extra hides the cancel button and keeps the activity open after the installer starts.
 */
package com.pridador.video.ui.other

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import com.pridador.delegatelib.BaseActivity
import shared.app.view.dialog.install.InstallPermissionDialog
import java.io.File

class InstallPermissionActivity : BaseActivity() {

    /**
     * Lazy, so the dialog is built on first use in onCreate, once the activity exists.
     */
    val installPermissionDialog by lazy {
        InstallPermissionDialog(this)
    }

    /**
     * Set from the "is_force" extra in onCreate and read again after the installer is launched.
     */
    var isForce: Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Must match the request code passed to startActivityForResult in onConfirm.
        if (requestCode == 10012) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (packageManager.canRequestPackageInstalls()) {
                    // The launching intent must carry a File under "file"; a missing extra makes
                    // this cast throw.
                    val localFile = intent.getSerializableExtra("file") as File

                    val appInstallIntent = Intent(Intent.ACTION_VIEW)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Plain assignment replaces all flags, so the new-task flag is added
                        // afterwards.
                        appInstallIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        val uri = FileProvider.getUriForFile(applicationContext, "com.cylara.app.provider", localFile)
                        appInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        appInstallIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                        startActivity(appInstallIntent)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        appInstallIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        val uri = FileProvider.getUriForFile(applicationContext, "com.cylara.app.provider", localFile)
                        appInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        appInstallIntent.setDataAndType(uri, "application/vnd.android.package-archive")
                        startActivity(appInstallIntent)
                    } else {
                        appInstallIntent.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive")
                        appInstallIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(appInstallIntent)
                    }
                    if (!isForce) {
                        finish()
                    }
                } else {
                    // Permission still denied, so the same dialog is shown again for another
                    // attempt.
                    installPermissionDialog.dialog?.show()
                }
            }
        }
    }

    /**
     * Finishes even when isForce is set, although the dialog then has no cancel button.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isForce = intent.getBooleanExtra("is_force", false)
        if(isForce){
            installPermissionDialog.cancelView?.visibility = View.GONE
        }
        installPermissionDialog.listener = object : InstallPermissionDialog.Listener {
            override fun onConfirm() {
                val installIntent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                )
                startActivityForResult(installIntent, 10012)
            }

            override fun cancel() {
                finish()
            }

        }
        installPermissionDialog.dialog?.show()
    }
}
