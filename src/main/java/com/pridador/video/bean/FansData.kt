/*
 * Wraps a list of RecFocusData users or collections, empty by default.
 */
package com.pridador.video.bean

class FansData(
    val list: ArrayList<RecFocusData> = ArrayList()
)
