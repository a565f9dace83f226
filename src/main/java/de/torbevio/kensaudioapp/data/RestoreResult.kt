/*
 * Value carrying an item count and an optional warning, null by default.
 */
package de.torbevio.kensaudioapp.data

data class RestoreResult(
    val itemCount: Int,
    val warning: String? = null,
)
