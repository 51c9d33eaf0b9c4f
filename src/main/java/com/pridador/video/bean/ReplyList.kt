package com.pridador.video.bean

class ReplyList(
    val collectAvatar: String? = null,
    val collectName: String = "",
    val toCollectId: Int = 0,
    val toCollectName: String = "",
    val content: String = "",
    val createTime: String = "",
    val getLikeNumber: String = "0",
    var isLike: Int = 0
)
