package com.pridador.video.bean

/** advertiserCode: pangle, gdt, mimo, hw or ks. */
class AdInfo(
    val advertiserCode: String = "",
    val intervalTime: Int = 0
)
