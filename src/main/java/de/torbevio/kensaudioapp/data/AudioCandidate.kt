/*
 * Immutable metadata and fingerprint for one audio source, where modifiedAt is null when no
 * modification time is known.
 */
package de.torbevio.kensaudioapp.data

import android.net.Uri
import java.util.UUID

data class AudioCandidate(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val fileSize: Long,
    val durationMs: Long,
    val modifiedAt: Long?,
    val fingerprint: String,
    val duplicateIds: List<UUID>,
)
