/*
 * Pairs a count kept as a string ("0" by default) with a VideoData list.
 */
package com.pridador.video.bean

class FocusInfoData(
    val number: String = "0",
    val list: ArrayList<VideoData> = ArrayList()
)
