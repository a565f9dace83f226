package de.torbevio.kensaudioapp.data

object BookmarkRules {
    /**
     * Length is checked after trimming; both limits match the title and note maxima in
     * BackupValidationLimits.
     */
    fun normalizeTitle(value: String): String = value.trim().also {
        require(it.length <= 512) { "Der Titel darf höchstens 512 Zeichen lang sein." }
    }

    fun normalizeNote(value: String): String = value.trim().also {
        require(it.length <= 16_384) { "Die Notiz darf höchstens 16384 Zeichen lang sein." }
    }

    /**
     * Checks stored values as they are, without trimming.
     */
    fun requireBackupSafe(title: String, note: String) {
        require(title.length <= 512) { "Eine Sprungmarke enthält einen zu langen Titel. Bitte kürze ihn vor der Sicherung." }
        require(note.length <= 16_384) { "Eine Sprungmarke enthält eine zu lange Notiz. Bitte kürze sie vor der Sicherung." }
    }
}
