/*
 * Finishes the video-playing activity on any click.
 */
package core.app.video.ui.other

import android.view.View
import com.pridador.video.ui.other.PlayVideoActivity

class BackClickListener(private val activity: PlayVideoActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.finish()
    }
}
