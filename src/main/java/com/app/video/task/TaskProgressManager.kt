package com.app.video.task

/**
 * Hands the timed-task ticks of the feed to the screen that shows the task progress.
 */
class TaskProgressManager private constructor() {

    private var listener: TaskProgressListener? = null

    fun setListener(listener: TaskProgressListener?) {
        this.listener = listener
    }

    fun currentListener(): TaskProgressListener? = listener

    companion object {
        private val instance = TaskProgressManager()

        @JvmStatic
        fun getInstance(): TaskProgressManager = instance
    }
}
