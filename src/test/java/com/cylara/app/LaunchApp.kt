/*
 * Each pass builds the activity that the current intent names and idles the main looper for two
 * seconds so delayed starts can fire. It then takes the next started intent from the activity's
 * shadow, and texts walks the final decor view depth-first.
 */
package com.cylara.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Not a test: `mvn test -Dtest=LaunchApp` starts the manifest's launcher activity, follows the screens it opens and prints what the last one shows. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: Activity? = null
        while (intent != null) {
            // setup() runs create, start and resume, and the intent is passed so its extras reach
            // the activity.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Two seconds of looper time let any delayed navigation start its next screen before
            // the check below.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            println("screen: " + activity.javaClass.simpleName)
            shown = activity
            // Null when this screen started nothing, which ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
        // The !! fails when the package has no launcher intent, since then no screen was built.
        texts(shown!!.window.decorView).forEach { println("  $it") }
    }

    /**
     * Goes depth-first in child order. A view that is not visible hides its whole subtree, and
     * blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
