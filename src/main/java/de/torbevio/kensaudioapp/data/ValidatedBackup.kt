/*
 * Immutable backup snapshot: a version number, item and folder lists, and nullable skip intervals.
 */
package de.torbevio.kensaudioapp.data

data class ValidatedBackup(
    val version: Int,
    val items: List<ValidatedBackupItem>,
    val folders: List<ValidatedFolder>,
    val skipIntervals: List<Int>?,
)
