package lib.common.app.task

import android.content.Context
import android.os.Handler

object StartupTask {

    // Start-up ends once the main thread has taken over; the listener is called there.
    fun start(context: Context, listener: OnFinishListener) {
        Handler(context.mainLooper).post { listener.onFinish() }
    }

    interface OnFinishListener {
        fun onFinish()
    }
}
