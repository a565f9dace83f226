/*
 * Room row for a selected folder, keyed by its URI string, with a display name and a persisted
 * timestamp.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "selected_folders")
data class SelectedFolderEntity(
    @PrimaryKey val uri: String,
    @ColumnInfo(name = "display_name")
    val displayName: String,
    @ColumnInfo(name = "persisted_at")
    val persistedAt: Long,
)
