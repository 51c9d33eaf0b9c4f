/*
 * Starts CropActivity and reads its result. crop(src, dst) gives a Builder, and start launches the
 * activity with REQUEST_CROP. The caller's onActivityResult then uses getResultUri after
 * RESULT_OK, or getError when the result code is RESULT_ERROR.
 */
package modules.core.base.widget.crop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

object ImageUtil {

    internal const val REQUEST_CROP = 6709
    internal const val RESULT_ERROR = 404
    internal const val EXTRA_SQUARE = "square"
    internal const val EXTRA_ERROR = "error"

    fun crop(src: Uri, dst: Uri): Builder = Builder(src, dst)

    fun getResultUri(data: Intent): Uri? = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT)

    /**
     * The cast is unchecked, so call this only on a RESULT_ERROR intent, which carries the
     * exception.
     */
    fun getError(data: Intent): Throwable = data.getSerializableExtra(EXTRA_ERROR) as Throwable

    class Builder(private val src: Uri, private val dst: Uri) {
        private var square = false

        fun setSquare(square: Boolean): Builder {
            this.square = square
            return this
        }

        /**
         * Returns the same Builder, so start may follow it or be called without it.
         */
        fun build(): Builder = this

        fun start(activity: Activity) {
            val intent = Intent(activity, CropActivity::class.java)
                .setData(src)
                .putExtra(MediaStore.EXTRA_OUTPUT, dst)
                .putExtra(EXTRA_SQUARE, square)
            activity.startActivityForResult(intent, REQUEST_CROP)
        }
    }
}
