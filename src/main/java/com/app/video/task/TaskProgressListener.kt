/*
 * Receives the task progress and a time value from the listener slot held by TaskProgressManager.
 */
package com.app.video.task

interface TaskProgressListener {
    fun onTaskProgress(progress: Int, time: Long)
}
