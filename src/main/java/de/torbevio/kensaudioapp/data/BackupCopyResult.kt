/*
 * Byte count and SHA-256 hex digest produced by a streaming copy.
 */
package de.torbevio.kensaudioapp.data

data class BackupCopyResult(
    val byteCount: Long,
    val sha256: String,
)
