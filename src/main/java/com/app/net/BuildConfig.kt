/*
 * Holds the debug switch as a compile-time constant, set to false.
 */
package com.app.net

object BuildConfig {
    const val ISDEBUG = false
}
