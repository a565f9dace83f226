/*
 * Immutable bookmark holding a millisecond position, a title, a note, and creation and update
 * timestamps.
 */
package de.torbevio.kensaudioapp.data

import java.util.UUID

data class ValidatedBookmark(
    val id: UUID,
    val positionMs: Long,
    val title: String,
    val note: String,
    val createdAt: Long,
    val updatedAt: Long,
)
