/*
 * Builds an import preview from the picked URIs: repeated URIs are dropped by their string form,
 * and URIs for which readCandidate returns null are left out.
 */
package de.torbevio.kensaudioapp.data

import android.net.Uri
import de.torbevio.kensaudioapp.data.db.StorageMode
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Cancellation is checked before each read, and negative sizes count as zero in the total.
 */
internal suspend fun AudioRepository.prepareImport(uris: List<Uri>, storageMode: StorageMode): ImportPreview =
    uris.distinctBy { it.toString() }.mapNotNull { currentCoroutineContext().ensureActive(); readCandidate(it) }
        .let { candidates ->
            ImportPreview(
                candidates,
                storageMode,
                candidates.sumOf { candidate -> candidate.fileSize.coerceAtLeast(0L) },
                context.filesDir.usableSpace,
            )
        }
