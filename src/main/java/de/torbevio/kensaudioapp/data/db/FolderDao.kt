/*
 * Room access to folders: a Flow of all folders sorted by name, lookup by id, full read, and
 * single-row insert, update and delete.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY name ASC")
    fun observeAll(): Flow<List<FolderEntity>>

    @Query("SELECT * FROM folders WHERE id = :id")
    suspend fun getById(id: UUID): FolderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(folder: FolderEntity)

    @Update
    suspend fun update(folder: FolderEntity)

    /**
     * Deleting a folder leaves its audio items in place with folderId set to null.
     */
    @Delete
    suspend fun delete(folder: FolderEntity)

    @Query("SELECT * FROM folders")
    suspend fun getAll(): List<FolderEntity>
}
