/*
 * Removes a library item's database row, first deleting its app-managed audio file when the item
 * was imported.
 */
package de.torbevio.kensaudioapp.data

import android.net.Uri
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.data.db.StorageMode
import java.io.File

internal suspend fun AudioRepository.deleteFromLibrary(item: AudioItemEntity) {
    if (item.storageMode == StorageMode.IMPORTED) {
        val file = (item.managedUri?.let { Uri.parse(it).path?.let(::File) }
            ?: error("Die interne Audiodatei wurde nicht gefunden.")).canonicalFile
        // The file must sit directly inside the canonical audio directory, not in a subfolder or
        // elsewhere.
        check(file.parentFile == audioDirectory.canonicalFile) {
            "Die interne Audiodatei liegt außerhalb des App-Speichers."
        }
        // A missing file counts as already deleted, and a failed delete throws before the row is
        // removed.
        check(!file.exists() || file.delete()) { "Die interne Audiodatei konnte nicht gelöscht werden." }
    }
    audioDao.deleteById(item.id)
}
