package com.pridador.video.bean

/** One bottom tab; action 0 首页 … 4 我的. */
class BottomGuidance(
    val action: Int = 0,
    val name: String = ""
)
