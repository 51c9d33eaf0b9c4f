package com.pridador.video.bean

/** The carve-up offer; type 1 pays coins, type 2 opens redirectUrl; shown when showStatus is 1. */
class CarveUpInfo(
    val id: Int = 0,
    val type: Int = 0,
    val redirectUrl: String = "",
    val name: String = "",
    val showStatus: Int = 0,
    val imgUrl: String = ""
)
