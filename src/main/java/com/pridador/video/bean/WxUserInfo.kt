/*
 * Holds the nickname and headimgurl strings, both empty by default.
 */
package com.pridador.video.bean

class WxUserInfo(
    val nickname: String = "",
    val headimgurl: String = ""
)
