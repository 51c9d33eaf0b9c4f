/*
 * Turns a byte count into a short size text in B, K, M or G.
 */
package lib.common.util.format

object FileSizeFormatter {

    // e.g. 512 -> "512B", 20480 -> "20K", 5347738 -> "5.1M"
    fun format(bytes: Long): String = when {
        bytes < 1024 -> "${bytes}B"
        // K is whole kilobytes, rounded down: 2047 bytes gives "1K".
        bytes < 1024 * 1024 -> String.format("%dK", bytes / 1024)
        bytes < 1024 * 1024 * 1024 -> String.format("%.1fM", bytes / 1024f / 1024f)
        else -> String.format("%.1fG", bytes / 1024f / 1024f / 1024f)
    }
}
