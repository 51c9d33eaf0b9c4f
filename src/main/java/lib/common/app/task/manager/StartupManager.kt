package lib.common.app.task.manager

import android.app.Activity

class StartupManager private constructor() {

    // The screen that waited for start-up (the privacy screen) has done its job.
    fun onStartupFinished(activity: Activity) {
        activity.finish()
    }

    companion object {
        private val instance = StartupManager()

        @JvmStatic
        fun getInstance(): StartupManager = instance
    }
}
