/*
 * Row of bookmarks: a titled, noted position in one audio item.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * CASCADE deletes an item's bookmarks when that audio item row is deleted.
 */
@Entity(
    tableName = "bookmarks",
    foreignKeys = [
        ForeignKey(
            entity = AudioItemEntity::class,
            parentColumns = ["id"],
            childColumns = ["audioItemId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("audioItemId")],
)
data class BookmarkEntity(
    @PrimaryKey val id: UUID,
    val audioItemId: UUID,
    val positionMs: Long,
    val title: String,
    val note: String,
    val createdAt: Long,
    val updatedAt: Long,
)
