/*
 * Seek speeds, each with a label and the milliseconds one full-width drag moves.
 */
package de.torbevio.kensaudioapp.ui

enum class PlaybackSeekMode(val label: String, internal val timelineWindowMs: Long) {
    SLOW("Langsam", 30_000L),
    MEDIUM("Mittel", 120_000L),
    FAST("Schnell", 600_000L),
}
