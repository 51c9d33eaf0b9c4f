package com.pridador.video.bean

/** The bound WeChat account; all null when none is bound. */
class ThirdInfo(
    var type: Int? = null,
    var userAvatar: String? = null,
    var userName: String? = null
)
