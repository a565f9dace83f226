/*
 * Row of folders: a named folder with creation and update times.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey val id: UUID,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
)
