/*
 * Row of audio_items: one imported audio file with its source and managed URIs, storage mode,
 * size, duration, hashes and last playback point.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Deleting a folder sets folderId to null on its items instead of deleting them. The three indices
 * serve the folder, fingerprint and lastPlayedAt lookups.
 */
@Entity(
    tableName = "audio_items",
    foreignKeys = [
        ForeignKey(
            entity = FolderEntity::class,
            parentColumns = ["id"],
            childColumns = ["folderId"],
            onDelete = ForeignKey.SET_NULL,
        )
    ],
    indices = [Index("folderId"), Index("fingerprint"), Index("lastPlayedAt")],
)
data class AudioItemEntity(
    @PrimaryKey val id: UUID,
    val folderId: UUID? = null,
    val sourceUri: String?,
    val managedUri: String?,
    val storageMode: StorageMode,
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
    val sourceState: SourceState,
)
