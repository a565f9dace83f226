package de.torbevio.kensaudioapp.ui

object PlaybackScrub {
    fun positionFromDrag(
        startPositionMs: Long,
        dragDistancePx: Float,
        widthPx: Float,
        durationMs: Long,
        mode: PlaybackSeekMode,
    ): Long {
        // A zero or negative width would divide by zero, so the start is only clamped.
        if (widthPx <= 0f) return startPositionMs.coerceIn(0L, durationMs.coerceAtLeast(0L))

        // Dragging towards the start moves forward; one full width spans the mode's timeline window.
        val delta = (-dragDistancePx / widthPx * mode.timelineWindowMs.toFloat()).toLong()
        // In MEDIUM mode, a -500 px drag over 1000 px moves 60,000 ms forward, clamped to [0,
        // duration].
        return (startPositionMs + delta).coerceIn(0L, durationMs.coerceAtLeast(0L))
    }

    fun flingTarget(
        positionMs: Long,
        velocityPxPerSecond: Float,
        widthPx: Float,
        durationMs: Long,
        mode: PlaybackSeekMode,
    ): Long {
        // Same guard as positionFromDrag, which avoids dividing by the width.
        if (widthPx <= 0f) return positionMs.coerceIn(0L, durationMs.coerceAtLeast(0L))

        // Half a second of fling travel, capped at one timeline window either way.
        val milliseconds = (-velocityPxPerSecond / widthPx * mode.timelineWindowMs.toFloat() * 0.5f)
            .coerceIn(-mode.timelineWindowMs.toFloat(), mode.timelineWindowMs.toFloat())
            .toLong()
        return (positionMs + milliseconds).coerceIn(0L, durationMs.coerceAtLeast(0L))
    }

    /**
     * Resumes only if playback was running before the scrub.
     */
    fun shouldResume(wasPlaying: Boolean): Boolean = wasPlaying
}
