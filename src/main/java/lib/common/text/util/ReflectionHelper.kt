/*
 * Starts a StringBuilder that already holds the given prefix.
 */
package lib.common.text.util

object ReflectionHelper {

    @JvmStatic
    fun newKeyBuilder(prefix: String): StringBuilder = StringBuilder(prefix)
}
