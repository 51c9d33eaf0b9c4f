/*
 * Opens the system content picker once on first creation, then finishes with whatever that picker
 * returns.
 */
package com.pridador.video.selector.ui

import android.content.Intent
import android.os.Bundle
import com.pridador.delegatelib.BaseActivity

/** Picks one image with the system picker and hands its Uri back as `data.data`. */
class MatisseImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, so a rotation while the picker is open does not launch a second
        // picker.
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancel, or an OK without a Uri, reports RESULT_CANCELED. The requestCode is not
        // consulted.
        if (resultCode == RESULT_OK && uri != null) {
            setResult(RESULT_OK, Intent().setData(uri))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
