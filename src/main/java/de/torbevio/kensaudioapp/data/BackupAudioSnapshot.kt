/*
 * Audio file size, duration, change time, sampled fingerprint and full-content SHA-256.
 */
package de.torbevio.kensaudioapp.data

data class BackupAudioSnapshot(
    val fileSize: Long,
    val durationMs: Long,
    val modifiedAt: Long?,
    val fingerprint: String,
    val fullHash: String,
)
