/*
 * Wraps a list of RecFocusData entries, which starts out empty.
 */
package com.pridador.video.bean

class FollowedData(
    val list: ArrayList<RecFocusData> = ArrayList()
)
