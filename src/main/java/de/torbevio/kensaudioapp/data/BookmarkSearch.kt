/*
 * Filters bookmarks by a case-insensitive substring match on title or note; a query that is blank
 * after trimming returns the input list unchanged.
 */
package de.torbevio.kensaudioapp.data

import de.torbevio.kensaudioapp.data.db.BookmarkEntity

object BookmarkSearch {
    fun filter(bookmarks: List<BookmarkEntity>, query: String): List<BookmarkEntity> =
        query.trim().takeIf(String::isNotEmpty)?.let { needle ->
            bookmarks.filter { it.title.contains(needle, ignoreCase = true) || it.note.contains(needle, ignoreCase = true) }
        } ?: bookmarks
}
