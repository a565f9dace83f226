/*
 * Playback steps that PlaybackLifecyclePolicy arranges into ordered command lists.
 */
package de.torbevio.kensaudioapp.media

enum class PlaybackCommand {
    SAVE_POSITION,
    STOP_CURRENT,
    CLEAR_QUEUE,
    SET_SELECTED,
    PREPARE,
    PLAY,
    STOP_SERVICE,
}
