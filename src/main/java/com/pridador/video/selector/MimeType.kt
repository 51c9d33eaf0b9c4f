/*
 * Lists five image formats; ofImage returns a fresh EnumSet holding all of them.
 */
package com.pridador.video.selector

import java.util.EnumSet

enum class MimeType {
    JPEG, PNG, GIF, BMP, WEBP;

    companion object {
        fun ofImage(): Set<MimeType> {
            return EnumSet.allOf(MimeType::class.java)
        }
    }
}
