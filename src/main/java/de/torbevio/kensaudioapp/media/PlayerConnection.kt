/*
 * Connects to PlaybackService through an asynchronously built MediaController and exposes both the
 * controller and a PlayerSnapshot of its state as StateFlows. Until the controller future
 * succeeds, controller stays null, every command method returns without effect, and snapshot keeps
 * its default value with connected set to false. Once connected, a listener republishes the
 * snapshot after each batch of player events. Command methods also publish directly so the
 * snapshot follows their changes at once. hardExit does not use the controller and instead sends
 * an intent to the service.
 */
package de.torbevio.kensaudioapp.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import de.torbevio.kensaudioapp.data.AudioRepository
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerConnection(
    private val context: Context,
) {
    private val _controller = MutableStateFlow<MediaController?>(null)
    val controller: StateFlow<MediaController?> = _controller.asStateFlow()

    private val _snapshot = MutableStateFlow(PlayerSnapshot())
    val snapshot: StateFlow<PlayerSnapshot> = _snapshot.asStateFlow()

    private val listener = object : Player.Listener {
        // onEvents fires once per batch of changes, so one publish covers several events at a
        // time.
        override fun onEvents(player: Player, events: Player.Events) {
            publish(player)
        }
    }

    init {
        val sessionToken = SessionToken(
            context,
            ComponentName(context, PlaybackService::class.java),
        )

        val future = MediaController.Builder(context, sessionToken).buildAsync()
        // The callback runs on the main executor, so the controller is stored and first used on
        // the main thread. If get() throws, the failure is dropped and the controller stays null.
        future.addListener(
            {
                runCatching { future.get() }
                    .onSuccess { controller ->
                        _controller.value = controller
                        controller.addListener(listener)
                        publish(controller)
                    }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    fun play(
        item: AudioItemEntity,
        audioRepository: AudioRepository,
    ) {
        val controller = _controller.value
            ?: return

        val currentId = controller.currentMediaItem?.mediaId
        // Media ids are the item's UUID string, so choosing the loaded item again only resumes it
        // and keeps its position.
        if (currentId != item.id.toString()) {
            val mediaItem = MediaItem.Builder()
                .setMediaId(item.id.toString())
                .setUri(audioRepository.playbackUri(item))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(item.displayName)
                        .setDisplayTitle(item.displayName)
                        .build(),
                )
                .build()

            PlaybackLifecyclePolicy.selectFileCommands().forEach { command ->
                when (command) {
                    PlaybackCommand.STOP_CURRENT -> controller.stop()
                    PlaybackCommand.CLEAR_QUEUE -> controller.clearMediaItems()
                    PlaybackCommand.SET_SELECTED -> {
                        // The start position is lastPlayedPositionMs capped at the duration, with
                        // a negative duration treated as 0. For example, a last position of 90_000
                        // with a duration of 60_000 starts at 60_000, and a duration of -1 starts
                        // at 0.
                        controller.setMediaItem(
                            mediaItem,
                            item.lastPlayedPositionMs.coerceAtMost(item.durationMs.coerceAtLeast(0L)),
                        )
                    }
                    PlaybackCommand.PREPARE -> controller.prepare()
                    PlaybackCommand.PLAY -> controller.play()
                    else -> Unit
                }
            }
        } else {
            controller.play()
        }

        publish(controller)
    }

    fun pause() {
        _controller.value?.pause()
    }

    fun toggle() {
        val controller = _controller.value
            ?: return
        if (controller.isPlaying) controller.pause() else controller.play()
    }

    fun seekTo(positionMs: Long) {
        _controller.value?.seekTo(positionMs.coerceAtLeast(0L))
    }

    fun skipBy(deltaMs: Long) {
        val controller = _controller.value
            ?: return

        // An unknown duration is negative, so the upper bound falls back to Long.MAX_VALUE. For
        // example, position 3_000 with delta -10_000 gives 0, and position 55_000 with delta
        // 10_000 and duration 60_000 gives 60_000.
        val duration = controller.duration
        val maxPos = if (duration > 0) duration else Long.MAX_VALUE

        controller.seekTo(
            (controller.currentPosition + deltaMs).coerceIn(0L, maxPos),
        )
    }

    /**
     * Steady playback progress fires no player events, so this is the way to refresh positionMs
     * between events.
     */
    fun updatePosition() {
        _controller.value?.let(::publish)
    }

    fun hardExit() {
        // The intent is handled by PlaybackService.onStartCommand, which applies the policy's
        // hard-exit commands.
        context.startService(
            Intent(context, PlaybackService::class.java)
                .setAction(PlaybackService.ACTION_HARD_EXIT),
        )
    }

    /**
     * Stops whatever is loaded, empties the queue and publishes the cleared snapshot.
     */
    fun stopAndClear() {
        val controller = _controller.value
            ?: return
        controller.stop()
        controller.clearMediaItems()
        publish(controller)
    }

    fun clearIfCurrent(id: UUID) {
        val controller = _controller.value
            ?: return
        val currentId = controller.currentMediaItem?.mediaId
        // This compares the id with the same toString form that play uses when it sets the media
        // id.
        if (currentId == id.toString()) {
            controller.stop()
            controller.clearMediaItems()
            publish(controller)
        }
    }

    /**
     * connected is always true here because publish only receives a live player. A negative
     * position is clamped to 0, and a non-positive (unknown) duration is reported as 0.
     */
    private fun publish(player: Player) {
        val current = player.currentMediaItem
        _snapshot.value = PlayerSnapshot(
            connected = true,
            mediaId = current?.mediaId,
            isPlaying = player.isPlaying,
            playbackState = player.playbackState,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = player.duration.takeIf { it > 0L } ?: 0L,
        )
    }
}
