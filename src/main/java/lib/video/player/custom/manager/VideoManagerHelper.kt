package lib.video.player.custom.manager

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.cylara.app.R
import com.shuyu.gsyvideoplayer.GSYVideoBaseManager

/**
 * One video manager per player key, so several players can each keep their own.
 */
object VideoManagerHelper {

    private val managers = HashMap<String, GSYVideoBaseManager>()

    @JvmStatic
    fun getManager(key: String): GSYVideoBaseManager = managers.getOrPut(key) { GSYVideoBaseManager() }

    @JvmStatic
    fun releaseManager(key: String) {
        managers.remove(key)
    }

    /**
     * Takes the full-screen copy (id custom_full_id, the players' getFullId()) off the window;
     * false when there is none.
     */
    @JvmStatic
    fun exitFullScreen(context: Context, @Suppress("UNUSED_PARAMETER") key: String): Boolean {
        val content = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content) ?: return false
        val fullPlayer = content.findViewById<View>(R.id.custom_full_id) ?: return false
        (fullPlayer.parent as ViewGroup).removeView(fullPlayer)
        return true
    }
}
