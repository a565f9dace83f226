/*
 * Immutable record for one audio item, tying its local File to its bookmarks and a nullable folder
 * UUID.
 */
package de.torbevio.kensaudioapp.data

import java.io.File
import java.util.UUID

/**
 * The folder, source Uri, modification time, full hash and last play time may be null, but a
 * fingerprint is required.
 */
data class ValidatedBackupItem(
    val id: UUID,
    val folderId: UUID?,
    val sourceUri: String?,
    val displayName: String,
    val mimeType: String,
    val fileSize: Long,
    val durationMs: Long,
    val modifiedAt: Long?,
    val fingerprint: String,
    val fullHash: String?,
    val importedAt: Long,
    val lastPlayedAt: Long?,
    val lastPlayedPositionMs: Long,
    val audioFile: File,
    val bookmarks: List<ValidatedBookmark>,
)
