/*
 * Holds a duration, a total duration and a coin count, all integers.
 */
package com.pridador.video.bean

class TaskSchedule(
    val duration: Int = 0,
    val totalDuration: Int = 0,
    val coinCount: Int = 0
)
