/*
 * Pairs a name with a Long externalId, which default to an empty string and zero.
 */
package com.pridador.video.bean

class TestKsVideo(
    val name: String = "",
    val externalId: Long = 0
)
