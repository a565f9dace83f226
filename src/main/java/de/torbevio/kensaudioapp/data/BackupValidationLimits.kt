/*
 * Holds the size, count and length ceilings for backed-up metadata, plus require-based checks that
 * throw IllegalArgumentException with a German message when a count falls outside its range.
 * requireCounts bundles the item, folder and bookmark checks, and the folder and total-bookmark
 * checks can also be called alone.
 */
package de.torbevio.kensaudioapp.data

/** Obergrenzen für gesicherte Metadaten. */
object BackupValidationLimits {
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes; the Long literals keep the product in Long.
     */
    const val MAX_MANIFEST_BYTES = 2L * 1024L * 1024L
    const val MAX_BOOKMARKS_BYTES = 16L * 1024L * 1024L
    const val MAX_ITEMS = 2_000
    const val MAX_FOLDERS = 500
    const val MAX_BOOKMARKS_PER_ITEM = 10_000
    const val MAX_TOTAL_BOOKMARKS = 100_000
    const val MAX_DISPLAY_NAME = 512
    const val MAX_URI = 8_192
    const val MAX_MIME_TYPE = 255
    const val MAX_FOLDER_NAME = 80
    const val MAX_BOOKMARK_TITLE = 512
    const val MAX_BOOKMARK_NOTE = 16_384
    const val MAX_APPLICATION = 100
    const val MAX_GENERIC_STRING = 8_192

    fun requireCounts(itemCount: Int, folderCount: Int, bookmarkCount: Int) {
        // An empty package with 0 items fails here, just as one with more than 2,000 does.
        require(itemCount in 1..MAX_ITEMS) { "Sicherungspaket enthält zu viele oder keine Audiodateien" }
        requireFolderCount(folderCount)
        // The bookmark count is bounded by the per-item maximum of 10,000.
        require(bookmarkCount in 0..MAX_BOOKMARKS_PER_ITEM) { "Sicherungspaket enthält zu viele Sprungmarken" }
    }

    fun requireFolderCount(folderCount: Int) = require(folderCount in 0..MAX_FOLDERS) {
        "Sicherungspaket enthält zu viele Ordner"
    }

    fun requireTotalBookmarkCount(bookmarkCount: Int) = require(bookmarkCount in 0..MAX_TOTAL_BOOKMARKS) {
        "Sicherungspaket enthält insgesamt zu viele Sprungmarken"
    }
}
