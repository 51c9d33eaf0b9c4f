/*
 * Wraps a list of MainTabData videos, which starts out empty.
 */
package com.pridador.video.bean

class PlayData(
    val list: ArrayList<MainTabData> = ArrayList()
)
