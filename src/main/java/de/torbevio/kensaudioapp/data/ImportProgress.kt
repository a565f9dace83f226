/*
 * Snapshot of a running import that reports overall progress and current-file progress as
 * fractions clamped to 0..1.
 */
package de.torbevio.kensaudioapp.data

data class ImportProgress(
    val completed: Int,
    val total: Int,
    val skipped: Int,
    val failed: Int,
    val currentFile: String?,
    val currentFileBytes: Long,
    val currentFileTotalBytes: Long,
    val processedBytes: Long,
    val totalBytes: Long,
) {
    val processedItems: Int get() = completed + skipped + failed
    /**
     * Uses bytes when a byte total is known and falls back to item counts otherwise; for example,
     * 3 processed of 4 items with totalBytes 0 gives 0.75.
     */
    val overallFraction: Float
        get() = when {
            totalBytes > 0 -> (processedBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
            total > 0 -> (processedItems.toFloat() / total).coerceIn(0f, 1f)
            else -> 0f
        }
    val currentFileFraction: Float
        get() = if (currentFileTotalBytes > 0) {
            (currentFileBytes.toDouble() / currentFileTotalBytes).toFloat().coerceIn(0f, 1f)
        } else {
            // An unknown or zero file size reports 0 instead of dividing by zero.
            0f
        }
}
