package com.pridador.video.bean

/** A collection or author page; isCollected 0 means not followed. */
class AuthorTagInfo(
    val isCollected: Int = 0
)
