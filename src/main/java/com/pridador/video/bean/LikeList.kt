package com.pridador.video.bean

/** A page of liked videos (likeList); each item is one liked video, checkStatus 1 = visible. */
class LikeList(
    val likeList: ArrayList<LikeList> = ArrayList(),
    val videoId: Int = 0,
    val collectType: Int = 0,
    val collectId: Int = 0,
    val likeNumber: String = "",
    val checkStatus: Int = 0,
    val picH: Int = 0,
    val picW: Int = 0,
    val picUrl: String? = null
)
