package modules.core.video.picker

import android.app.Activity
import android.content.Intent
import com.pridador.video.selector.MimeType
import modules.core.video.picker.engine.impl.ImageEngine

/**
 * Starts the image picker screen for request 9162. That screen hands over to the system picker
 * (images, one at a time), which takes none of the options below, so they only keep the chain.
 */
class MatisseLauncher private constructor(private val activity: Activity) {

    companion object {
        fun from(activity: Activity): MatisseLauncher {
            return MatisseLauncher(activity)
        }
    }

    fun choose(mimeTypes: Set<MimeType>): MatisseLauncher = this

    fun theme(themeId: Int): MatisseLauncher = this

    fun countable(countable: Boolean): MatisseLauncher = this

    fun capture(capture: Boolean): MatisseLauncher = this

    fun maxSelectable(maxSelectable: Int): MatisseLauncher = this

    fun autoHide(autoHide: Boolean): MatisseLauncher = this

    fun spanCount(spanCount: Int): MatisseLauncher = this

    fun imageEngine(engine: ImageEngine): MatisseLauncher = this

    fun launch(cls: Class<out Activity>) {
        activity.startActivityForResult(Intent(activity, cls), 9162)
    }
}
