/*
 * One reply, naming its author and the user replied to. getLikeNumber and isLike are var, so a
 * like can update them in place.
 */
package com.pridador.video.bean

class ReplyList(
    val postId: Int = 0,
    val collectId: Int = 0,
    val collectAvatar: String? = null,
    val collectName: String = "",
    val toCollectId: Int = 0,
    val toCollectName: String = "",
    val content: String = "",
    val createTime: String = "",
    var getLikeNumber: String = "0",
    var isLike: Int = 0
)
