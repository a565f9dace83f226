package de.torbevio.kensaudioapp.data

/**
 * Schutzgrenzen für das Einlesen von Sicherungsarchiven: Anzahl der Einträge, Größe einzelner
 * Einträge, Gesamtgröße, Manifest- und Bookmark-Größe sowie der mindestens freie Speicher.
 */
data class BackupArchiveLimits(
    val maxEntries: Int,
    val maxEntryBytes: Long,
    val maxTotalBytes: Long,
    val maxManifestBytes: Long = BackupValidationLimits.MAX_MANIFEST_BYTES,
    val maxBookmarksBytes: Long = BackupValidationLimits.MAX_BOOKMARKS_BYTES,
    val minimumFreeSpaceBytes: Long = 256L * 1024 * 1024,
) {
    /**
     * minimumFreeSpaceBytes may be zero; every other limit must be strictly positive, otherwise
     * construction throws IllegalArgumentException.
     */
    init {
        require(maxEntries > 0)
        require(maxEntryBytes > 0L)
        require(maxTotalBytes > 0L)
        require(maxManifestBytes > 0L)
        require(maxBookmarksBytes > 0L)
        require(minimumFreeSpaceBytes >= 0L)
    }

    companion object {
        /**
         * 4096 entries, 2 GiB per entry, 8 GiB in total; the manifest, bookmark and free-space
         * limits keep their defaults.
         */
        val DEFAULT = BackupArchiveLimits(
            maxEntries = 4_096,
            maxEntryBytes = 2L * 1024 * 1024 * 1024,
            maxTotalBytes = 8L * 1024 * 1024 * 1024,
        )
    }
}
