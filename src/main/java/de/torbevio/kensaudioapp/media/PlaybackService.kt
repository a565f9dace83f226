/*
 * Hosts an ExoPlayer tuned for speech inside a media session service and writes the current item's
 * playback position to the app's audio repository. A player listener drives saving: a five-second
 * loop runs while playing, and a one-off save runs when playback pauses, goes idle or ends. The
 * hard-exit intent and task removal both route command lists from PlaybackLifecyclePolicy through
 * applyExitCommands. onCreate builds the player and session that every other member relies on, and
 * onDestroy saves once more before releasing the player, the session and the scope.
 */
package de.torbevio.kensaudioapp.media

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import de.torbevio.kensaudioapp.KensAudioApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID

class PlaybackService : MediaSessionService() {
    private lateinit var player: ExoPlayer
    private var mediaSession: MediaSession? = null
    /**
     * On the main thread, Main.immediate runs a launched coroutine at once until it first
     * suspends, which keeps player reads on the thread that built the player. SupervisorJob stops
     * one failed save from cancelling the others.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the running periodic loop so that a later start or a pause can cancel it.
     */
    private var saveJob: Job? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                startSavingPosition()
            } else {
                // The loop is cancelled first so that it stops writing once playback has paused;
                // the single save then records the paused position.
                saveJob?.cancel()
                savePosition()
            }
        }

        // Stop and end also store a position. This can repeat the save made by onIsPlayingChanged,
        // and both saves write the player's current position.
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (
                playbackState == Player.STATE_IDLE ||
                playbackState == Player.STATE_ENDED
            ) {
                savePosition()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The true argument lets the player handle audio focus itself. With noisy handling on,
        // playback pauses when the audio output becomes noisy, such as when headphones are
        // unplugged.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .also { it.addListener(listener) }

        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    /**
     * Passing startId makes stopSelf(startId) stop the service only if no newer start request has
     * arrived. START_NOT_STICKY keeps the system from recreating the service after this exit.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return if (intent?.action == ACTION_HARD_EXIT) {
            applyExitCommands(
                commands = PlaybackLifecyclePolicy.hardExitCommands(),
                startId = startId,
            )
            START_NOT_STICKY
        } else {
            super.onStartCommand(intent, flags, startId)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // No startId is passed here, so a stop command in this list calls stopSelf() without a
        // condition.
        applyExitCommands(PlaybackLifecyclePolicy.taskRemovedCommands())
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The save must come before release. Because the scope is Main.immediate, persistPosition
        // reads the media id and currentPosition synchronously before its first suspension, so the
        // player is still alive for those reads.
        savePosition()
        saveJob?.cancel()

        player.removeListener(listener)
        player.release()

        mediaSession?.release()
        mediaSession = null

        serviceScope.cancel()

        super.onDestroy()
    }

    // Persists the current position every five seconds while playing.
    private fun startSavingPosition() {
        saveJob?.cancel()

        saveJob = serviceScope.launch {
            while (isActive) {
                // The delay comes first, so the first save lands five seconds after playback
                // starts; a stop before then relies on savePosition instead.
                delay(5_000)
                persistPosition()
            }
        }
    }

    // NonCancellable lets a save started in onDestroy finish after serviceScope is cancelled.
    private fun savePosition() {
        serviceScope.launch(NonCancellable) {
            persistPosition()
        }
    }

    /**
     * Returns without writing when nothing is loaded, when the media id does not parse as a UUID,
     * or when the application is not a KensAudioApplication.
     */
    private suspend fun persistPosition() {
        val mediaId = player.currentMediaItem?.mediaId
            ?: return

        val id = runCatching {
            UUID.fromString(mediaId)
        }.getOrNull() ?: return

        val app = application as? KensAudioApplication
            ?: return

        app.container.audioRepository.updatePlaybackPosition(
            id,
            player.currentPosition,
        )
    }

    private fun applyExitCommands(
        commands: List<PlaybackCommand>,
        startId: Int? = null,
    ) {
        // Commands run in the order the policy returns them, and any command without a branch here
        // is ignored.
        commands.forEach { command ->
            when (command) {
                PlaybackCommand.SAVE_POSITION -> savePosition()
                PlaybackCommand.STOP_CURRENT -> player.stop()
                PlaybackCommand.CLEAR_QUEUE -> player.clearMediaItems()
                PlaybackCommand.STOP_SERVICE -> {
                    if (startId != null) {
                        stopSelf(startId)
                    } else {
                        stopSelf()
                    }
                }
                else -> Unit
            }
        }
    }

    companion object {
        const val ACTION_HARD_EXIT =
            "de.torbevio.kensaudioapp.action.HARD_EXIT"
    }
}
