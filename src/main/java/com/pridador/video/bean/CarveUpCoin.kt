/*
 * Wraps a single integer coin count that defaults to zero.
 */
package com.pridador.video.bean

class CarveUpCoin(
    val coinCount: Int = 0
)
