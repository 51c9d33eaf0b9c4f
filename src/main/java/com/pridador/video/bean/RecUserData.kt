/*
 * Holds a list of RecFocusData entries together with an integer count.
 */
package com.pridador.video.bean

class RecUserData(
    val list: ArrayList<RecFocusData> = ArrayList(),
    val count: Int = 0
)
