/*
 * Writes bookmarks through BookmarkDao after clamping the position to at least 0 and passing title
 * and note through BookmarkRules, and exposes one audio item's bookmarks as a Flow.
 */
package de.torbevio.kensaudioapp.data

import de.torbevio.kensaudioapp.data.db.BookmarkDao
import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class BookmarkRepository(private val dao: BookmarkDao) {
    fun observe(audioItemId: UUID): Flow<List<BookmarkEntity>> = dao.observeForAudio(audioItemId)

    suspend fun add(audioItemId: UUID, positionMs: Long, title: String, note: String) {
        // One timestamp is used for both createdAt and updatedAt, so a new bookmark starts with
        // equal values.
        val now = System.currentTimeMillis()
        dao.insert(
            BookmarkEntity(
                id = UUID.randomUUID(),
                audioItemId = audioItemId,
                positionMs = positionMs.coerceAtLeast(0),
                title = BookmarkRules.normalizeTitle(title),
                note = BookmarkRules.normalizeNote(note),
                createdAt = now,
                updatedAt = now
            )
        )
    }

    suspend fun update(bookmark: BookmarkEntity, positionMs: Long, title: String, note: String) {
        // copy keeps id, audioItemId and createdAt; a title or note that is too long throws from
        // BookmarkRules before the DAO is called.
        dao.update(
            bookmark.copy(
                positionMs = positionMs.coerceAtLeast(0),
                title = BookmarkRules.normalizeTitle(title),
                note = BookmarkRules.normalizeNote(note),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun delete(bookmark: BookmarkEntity) = dao.delete(bookmark)
}
