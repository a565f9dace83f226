/*
 * Checks format versions and sanitizes interval and folder values from manifests.
 */
package de.torbevio.kensaudioapp.data

import java.util.UUID

/**
 * Versionskonstanten des Sicherungsformats und Bereinigung von Manifestwerten.
 */
internal object BackupFormat {
    const val CURRENT_VERSION = 2
    const val LEGACY_VERSION = 1

    fun isSupported(version: Int): Boolean = version in LEGACY_VERSION..CURRENT_VERSION

    /**
     * Keeps values in 1..3600, drops duplicates and takes the first 12 in order, so [0, 30, 30,
     * 4000] gives [30]; if nothing is left, the defaults are used.
     */
    fun cleanIntervals(values: List<Int>): List<Int> {
        val cleaned = values
            .filter { it in 1..3_600 }
            .distinct()
            .take(12)
        return cleaned.ifEmpty { SettingsRepository.defaultIntervals }
    }

    /**
     * Null or blank gives null, and malformed text throws from UUID.fromString.
     */
    fun parseFolderId(value: String?): UUID? {
        return value?.takeIf { it.isNotBlank() }?.let(UUID::fromString)
    }
}
