package com.pridador.video.bean

/** Bus event: WeChat authorization returned this code. */
class WXBean(private val code: String) {
    fun getCode(): String = code
}
