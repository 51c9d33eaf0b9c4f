/*
 * One interaction entry: an integer pushId and its content text.
 */
package com.pridador.video.bean

class InteractItem(
    val pushId: Int = 0,
    val content: String = ""
)
