package de.torbevio.kensaudioapp.media

import androidx.media3.common.Player
import java.util.UUID

/**
 * The defaults describe the state before the controller connects.
 */
data class PlayerSnapshot(
    val connected: Boolean = false,
    val mediaId: String? = null,
    val isPlaying: Boolean = false,
    val playbackState: Int = Player.STATE_IDLE,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
) {
    /** The loaded item's id; null when nothing or a media id that is no UUID is loaded. */
    val currentAudioId: UUID? get() = mediaId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
}
