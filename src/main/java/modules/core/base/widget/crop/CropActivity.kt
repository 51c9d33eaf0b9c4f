/*
 * Has no layout. onCreate reads the source image, can cut a centred square from it, and writes it
 * as JPEG at quality 90. It then finishes with RESULT_OK, or with RESULT_ERROR carrying the
 * exception.
 */
package modules.core.base.widget.crop

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.pridador.delegatelib.BaseActivity
import java.io.IOException

/** Crops the source image (the intent's data) into the EXTRA_OUTPUT Uri as JPEG, then returns. */
class CropActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        try {
            // A missing data Uri, an unreadable stream or an image that cannot be decoded (null)
            // ends in the catch block.
            var bitmap = contentResolver.openInputStream(intent.data!!).use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("无法读取图片")
            if (intent.getBooleanExtra(ImageUtil.EXTRA_SQUARE, false)) {
                // The square keeps the centre: a 1200×800 image gives 800×800 starting at x 200, y
                // 0.
                val size = minOf(bitmap.width, bitmap.height)
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
            }
            contentResolver.openOutputStream(output!!)!!.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            setResult(RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, output))
        } catch (e: Exception) {
            // The exception travels as a Serializable extra, which ImageUtil.getError reads back.
            setResult(ImageUtil.RESULT_ERROR, Intent().putExtra(ImageUtil.EXTRA_ERROR, e))
        }
        finish()
    }
}
