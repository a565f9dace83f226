/*
 * Room access to bookmarks: observe one item's bookmarks in position order, batch-read them for
 * several items, and insert, update or delete single or many rows.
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
interface BookmarkDao {
    /**
     * Sorted by positionMs, so bookmarks come out in playback order.
     */
    @Query("SELECT * FROM bookmarks WHERE audioItemId = :audioItemId ORDER BY positionMs ASC")
    fun observeForAudio(audioItemId: UUID): Flow<List<BookmarkEntity>>

    /**
     * Rows come back in no guaranteed order.
     */
    @Query("SELECT * FROM bookmarks WHERE audioItemId IN (:audioItemIds)")
    suspend fun getForAudioItems(audioItemIds: List<UUID>): List<BookmarkEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bookmark: BookmarkEntity)

    @Update
    suspend fun update(bookmark: BookmarkEntity)

    @Delete
    suspend fun delete(bookmark: BookmarkEntity)

    /**
     * Rows whose ids already exist are replaced, so re-inserting the same list does not duplicate
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(bookmarks: List<BookmarkEntity>)

    @Query("DELETE FROM bookmarks WHERE audioItemId = :audioItemId")
    suspend fun deleteForAudio(audioItemId: UUID)
}
