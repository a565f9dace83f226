/*
 * Writes a backup of the given audio IDs into a tree URI.
 */
package de.torbevio.kensaudioapp.data

import android.net.Uri
import java.util.UUID

interface BackupDestination {
    suspend fun writeBackup(audioIds: List<UUID>, targetTreeUri: Uri): BackupResult
}
