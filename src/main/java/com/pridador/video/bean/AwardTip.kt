/*
 * Holds the description text of one award tip, empty by default.
 */
package com.pridador.video.bean

class AwardTip(
    val description: String = ""
)
