/*
 * Describes a pending import: the candidate files, the storage mode, the total bytes against the
 * available bytes, and how many candidates match existing items.
 */
package de.torbevio.kensaudioapp.data

import de.torbevio.kensaudioapp.data.db.StorageMode

data class ImportPreview(
    val candidates: List<AudioCandidate>,
    val storageMode: StorageMode,
    val totalBytes: Long,
    val availableBytes: Long,
) {
    val duplicateCount: Int get() = candidates.count { it.duplicateIds.isNotEmpty() }
}
