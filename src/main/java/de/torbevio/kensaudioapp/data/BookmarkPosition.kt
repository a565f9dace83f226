/*
 * Converts between typed position text and milliseconds: parse reads seconds, M:SS or H:MM:SS into
 * milliseconds, and format renders milliseconds as MM:SS or H:MM:SS.
 */
package de.torbevio.kensaudioapp.data

object BookmarkPosition {
    /** Akzeptiert Sekunden, Minuten:Sekunden sowie Stunden:Minuten:Sekunden. */
    fun parse(value: String): Long? {
        val parts = value.trim().split(":")
        // An empty or blank input splits into one blank part, so it is rejected here along with
        // non-numeric parts and more than three fields.
        if (parts.isEmpty() || parts.size > 3 || parts.any { it.isBlank() || it.toLongOrNull() == null }) return null
        val numbers = parts.map(String::toLong)
        // Example: "1:02:03" gives 3,600 + 120 + 3 = 3,723 s, returned as 3,723,000 ms; the
        // leading field has no upper bound, so "90:00" gives 5,400 s.
        val seconds = when (numbers.size) {
            1 -> numbers[0]
            2 -> numbers[0] * 60 + numbers[1]
            else -> numbers[0] * 3_600 + numbers[1] * 60 + numbers[2]
        }
        if (seconds < 0) return null
        if (numbers.size >= 2 && (numbers.last() !in 0..59)) return null
        if (numbers.size == 3 && numbers[1] !in 0..59) return null
        return seconds * 1_000L
    }

    fun format(positionMs: Long): String {
        // Negative input is clamped to 0 and prints "00:00"; 3,723,000 ms prints "1:02:03".
        val totalSeconds = positionMs.coerceAtLeast(0) / 1_000
        val hours = totalSeconds / 3_600
        val minutes = totalSeconds % 3_600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
    }
}
