/*
 * A video entry with an integer picture size and nullable picture, title and author strings.
 */
package com.pridador.video.bean

class VideoData(
    val picH: Int = 0,
    val picW: Int = 0,
    val collectAvatar: String? = null,
    val picUrl: String? = null,
    val videoTitle: String? = null,
    val collectName: String? = null
)
