/*
 * Room access to import batches: upsert inserts or replaces by id, update changes only an existing
 * row, and still PREPARING or RUNNING batches get marked CANCELLED.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import java.util.UUID

@Dao
interface ImportDao {
    @Upsert
    suspend fun upsert(batch: ImportBatchEntity)

    @Update
    suspend fun update(batch: ImportBatchEntity)

    /**
     * Returns null when no batch has this id.
     */
    @Query("SELECT * FROM import_batches WHERE id = :id")
    suspend fun get(id: UUID): ImportBatchEntity?

    @Query("UPDATE import_batches SET state = 'CANCELLED', currentFile = NULL, updatedAt = :now WHERE state IN ('PREPARING', 'RUNNING')")
    suspend fun markInterruptedAsCancelled(now: Long)
}
