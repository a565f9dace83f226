/*
 * Stores chosen folders keyed by URI; upserting an existing URI replaces its row, and getAll sorts
 * by display name.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SelectedFolderDao {
    @Upsert
    suspend fun upsert(folder: SelectedFolderEntity)

    @Query("SELECT * FROM selected_folders ORDER BY display_name")
    suspend fun getAll(): List<SelectedFolderEntity>
}
