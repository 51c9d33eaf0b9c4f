/*
 * One video item with integer picture size, a nullable picUrl, checkStatus and like fields.
 */
package com.pridador.video.bean

class MyProductionList(
    val videoId: Int = 0,
    val picUrl: String? = null,
    val checkStatus: Int = 0,
    val picH: Int = 0,
    val picW: Int = 0,
    val likeNumber: String = "",
    val isLike: Int = 0
)
