/*
 * Final tallies of a finished import: how many files were imported, skipped and failed.
 */
package de.torbevio.kensaudioapp.data

data class ImportResult(
    val imported: Int,
    val skipped: Int,
    val failed: Int,
)
