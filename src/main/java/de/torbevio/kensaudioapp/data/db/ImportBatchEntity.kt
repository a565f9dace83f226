/*
 * Room row tracking one import batch: its state, completed, skipped and failed counts against
 * totalCount, the current file, any error, and timestamps.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "import_batches")
data class ImportBatchEntity(
    @PrimaryKey val id: UUID,
    val state: ImportBatchState,
    val totalCount: Int,
    val completedCount: Int,
    val skippedCount: Int,
    val failedCount: Int,
    val currentFile: String?,
    val errorMessage: String?,
    val createdAt: Long,
    val updatedAt: Long,
)
