package com.pridador.video.bean

/** Another user's profile; isCollected 0 means not followed. */
class OtherUserInfo(
    val isCollected: Int = 0
)
