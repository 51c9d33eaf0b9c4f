package com.pridador.video.bean

/** number is "99+", "0" or digits. */
class UnreadMessage(
    val number: String = "0"
)
