package com.pridador.video.bean

/** Another user's profile; isCollected 0 means not followed; focusNumber is how many they follow. */
class OtherUserInfo(
    val isCollected: Int = 0,
    val focusNumber: Int = 0
)
