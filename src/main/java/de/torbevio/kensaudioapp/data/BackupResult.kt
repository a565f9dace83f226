/*
 * Holds a backup's file name together with its item count.
 */
package de.torbevio.kensaudioapp.data

data class BackupResult(val fileName: String, val itemCount: Int)
