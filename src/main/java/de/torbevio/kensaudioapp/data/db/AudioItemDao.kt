/*
 * Room queries over audio_items. Flow observers re-emit whenever the table changes, and suspend
 * lookups read by id, id list or fingerprint. Targeted UPDATE statements change only the playback,
 * folder or source-state columns without rewriting the whole row.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.util.UUID
import kotlinx.coroutines.flow.Flow

@Dao
interface AudioItemDao {
    /**
     * ORDER BY uses SQLite's default BINARY collation, so the sort is case-sensitive and "Zebra"
     * comes before "apple".
     */
    @Query("SELECT * FROM audio_items ORDER BY displayName ASC")
    fun observeAll(): Flow<List<AudioItemEntity>>

    @Query("SELECT * FROM audio_items WHERE folderId = :folderId ORDER BY displayName ASC")
    fun observeForFolder(folderId: UUID): Flow<List<AudioItemEntity>>

    /**
     * Emits null while no row has this id, including after the row is deleted.
     */
    @Query("SELECT * FROM audio_items WHERE id = :id")
    fun observeById(id: UUID): Flow<AudioItemEntity?>

    @Query("SELECT * FROM audio_items WHERE id = :id")
    suspend fun getById(id: UUID): AudioItemEntity?

    @Query("SELECT * FROM audio_items WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<UUID>): List<AudioItemEntity>

    /**
     * Fingerprint is indexed but not unique, so several items can match and the result is a list.
     */
    @Query("SELECT * FROM audio_items WHERE fingerprint = :fingerprint")
    suspend fun findByFingerprint(fingerprint: String): List<AudioItemEntity>

    @Query("SELECT * FROM audio_items")
    suspend fun getAll(): List<AudioItemEntity>

    /**
     * If a row with the same id already exists, it is replaced as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: AudioItemEntity)

    /**
     * Matches the row by primary key. An id with no row updates nothing.
     */
    @Update
    suspend fun update(item: AudioItemEntity)

    /**
     * Changes only these two columns. An unknown id affects no rows.
     */
    @Query("UPDATE audio_items SET lastPlayedAt = :playedAt, lastPlayedPositionMs = :positionMs WHERE id = :id")
    suspend fun updatePlaybackPosition(id: UUID, positionMs: Long, playedAt: Long)

    /**
     * Passing null removes the item from its folder.
     */
    @Query("UPDATE audio_items SET folderId = :folderId WHERE id = :audioId")
    suspend fun assignFolder(audioId: UUID, folderId: UUID?)

    /**
     * The state is stored as its enum name through Converters.
     */
    @Query("UPDATE audio_items SET sourceState = :state WHERE id = :id")
    suspend fun updateSourceState(id: UUID, state: SourceState)

    @Query("DELETE FROM audio_items WHERE id = :id")
    suspend fun deleteById(id: UUID)
}
