package de.torbevio.kensaudioapp.media

import androidx.media3.common.Player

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
)
