package com.pridador.video.bean

/** A comment; commentNumber "0" means no replies. The like count really is named getLikeNumber. */
class CommentsList(
    val postId: Int = 0,
    val collectId: Int = 0,
    val collectName: String = "",
    val collectAvatar: String? = null,
    val content: String = "",
    val createTime: String = "",
    var getLikeNumber: String = "0",
    var isLike: Int = 0,
    var commentNumber: String = "0"
)
