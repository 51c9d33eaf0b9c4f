/*
 * One top tab: an integer id and type, plus a pageNum string and a name.
 */
package com.pridador.video.bean

class MainTopTab(
    val id: Int = 0,
    val type: Int = 0,
    val pageNum: String = "",
    val name: String = ""
)
