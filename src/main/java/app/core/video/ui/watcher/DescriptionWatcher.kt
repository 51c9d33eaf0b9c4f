/*
 * A TextWatcher that copies the whole text into majorMap under description after every edit, so
 * the map always holds the current text. The other two callbacks do nothing.
 */
package app.core.video.ui.watcher

import android.text.Editable
import android.text.TextWatcher
import com.pridador.video.ui.other.UploadVideoActivity

/** Keeps the typed description in the upload screen's majorMap. */
class DescriptionWatcher(private val activity: UploadVideoActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        activity.majorMap["description"] = s.toString()
    }
}
