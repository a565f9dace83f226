/*
 * Immutable value holding two counts and a list of display names.
 */
package de.torbevio.kensaudioapp.data

data class RestorePreview(
    val itemCount: Int,
    val conflictCount: Int,
    val displayNames: List<String>,
)
