package base.util.display.helper

import android.app.Application
import android.content.Context

/**
 * Holds the application context for display metrics.
 */
class DisplayHelper(private val context: Context) {

    companion object {
        var instance: DisplayHelper? = null
    }

    fun getApplication(): Application = context.applicationContext as Application
}
