/*
 * Ordered command sequences for playback lifecycle events.
 */
package de.torbevio.kensaudioapp.media

object PlaybackLifecyclePolicy {
    /**
     * Stops and clears the old item before selecting, preparing and playing the new one.
     */
    fun selectFileCommands(): List<PlaybackCommand> =
        listOf(
            PlaybackCommand.STOP_CURRENT,
            PlaybackCommand.CLEAR_QUEUE,
            PlaybackCommand.SET_SELECTED,
            PlaybackCommand.PREPARE,
            PlaybackCommand.PLAY,
        )

    /**
     * Saves the position before stopping and clearing.
     */
    fun hardExitCommands(): List<PlaybackCommand> =
        listOf(
            PlaybackCommand.SAVE_POSITION,
            PlaybackCommand.STOP_CURRENT,
            PlaybackCommand.CLEAR_QUEUE,
            PlaybackCommand.STOP_SERVICE,
        )

    /**
     * Same sequence as a hard exit.
     */
    fun taskRemovedCommands(): List<PlaybackCommand> = hardExitCommands()
}
