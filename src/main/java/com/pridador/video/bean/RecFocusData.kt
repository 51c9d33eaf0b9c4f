package com.pridador.video.bean

/** A user or collection; isCollected 1 means followed. */
class RecFocusData(
    val collectId: Long = 0,
    val collectName: String? = null,
    val collectAvatar: String? = null,
    val worksNums: Int = 0,
    var isCollected: Int = 0
)
