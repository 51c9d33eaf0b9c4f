package com.pridador.imageload.core.utils

/**
 * Which corners a rounded image gets.
 */
enum class RoundType {
    ALL,
    TOP
}
