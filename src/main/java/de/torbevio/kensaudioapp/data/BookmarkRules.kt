/*
 * Trims bookmark titles and notes and enforces the length maxima from BackupValidationLimits,
 * throwing IllegalArgumentException with a German message when one is exceeded.
 */
package de.torbevio.kensaudioapp.data

object BookmarkRules {
    /**
     * Length is checked after trimming, against the title and note maxima in
     * BackupValidationLimits.
     */
    fun normalizeTitle(value: String): String = value.trim().also {
        require(it.length <= BackupValidationLimits.MAX_BOOKMARK_TITLE) { "Der Titel darf höchstens 512 Zeichen lang sein." }
    }

    fun normalizeNote(value: String): String = value.trim().also {
        require(it.length <= BackupValidationLimits.MAX_BOOKMARK_NOTE) { "Die Notiz darf höchstens 16384 Zeichen lang sein." }
    }

    /**
     * Unlike the normalize functions, this neither trims nor returns anything, so surrounding
     * whitespace counts toward the 512 and 16,384 limits.
     */
    fun requireBackupSafe(title: String, note: String) {
        require(title.length <= BackupValidationLimits.MAX_BOOKMARK_TITLE) { "Eine Sprungmarke enthält einen zu langen Titel. Bitte kürze ihn vor der Sicherung." }
        require(note.length <= BackupValidationLimits.MAX_BOOKMARK_NOTE) { "Eine Sprungmarke enthält eine zu lange Notiz. Bitte kürze sie vor der Sicherung." }
    }
}
