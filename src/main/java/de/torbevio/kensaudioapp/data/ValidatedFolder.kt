/*
 * Immutable folder record: a UUID identity, a name, and creation and update timestamps.
 */
package de.torbevio.kensaudioapp.data

import java.util.UUID

data class ValidatedFolder(
    val id: UUID,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
)
