/*
 * The runtime permissions requested before recording: camera, microphone and external storage read
 * and write.
 */
package lib.core.video.ui.my.product

import android.Manifest

/** What recording a video needs. */
object Permissions {
    val required: Array<String> = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}
