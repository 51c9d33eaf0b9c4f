/*
 * Holds InteractItem entries and a count kept as a string, "0" by default.
 */
package com.pridador.video.bean

class InteractData(
    val list: ArrayList<InteractItem> = ArrayList(),
    val number: String = "0"
)
