/*
 * Builds the player card for one selected audio item: a title, a large position readout, a swipe
 * timeline, elapsed and total times, a play button, a help text and seek mode chips.
 * PlayerCardContent returns a column-scoped composable lambda; it writes scrub state into
 * MutableStates owned by the caller and calls the view model to pause, seek, toggle or start
 * playback. SwipeScrubber maps horizontal drags to positions through PlaybackScrub and animates a
 * fling after release. It then reports the final position together with the resume flag that the
 * drag-start callback returned. PlayButtonLabel and SeekModeChips return the content lambdas for
 * the button and the chip row.
 */
package de.torbevio.kensaudioapp

import androidx.compose.animation.core.animate
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.torbevio.kensaudioapp.data.ReportRepository
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.media.PlayerSnapshot
import de.torbevio.kensaudioapp.ui.MainViewModel
import de.torbevio.kensaudioapp.ui.PlaybackScrub
import de.torbevio.kensaudioapp.ui.PlaybackSeekMode
import kotlinx.coroutines.launch

/**
 * Returns a lambda rather than composing directly. displayedPosition drives every readout and the
 * timeline, while position seeds scrubPosition at drag start; the three MutableStates are read
 * back by the caller.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("FunctionName")
internal fun PlayerCardContent(
    selected: AudioItemEntity,
    displayedPosition: Long,
    duration: Long,
    scrubPosition: MutableState<Long>,
    position: Long,
    player: State<PlayerSnapshot>,
    viewModel: MainViewModel,
    scrubbing: MutableState<Boolean>,
    seekMode: MutableState<PlaybackSeekMode>,
): @Composable (ColumnScope.() -> Unit) {
  return {
    Column(modifier = Modifier.padding(12.dp)) {
      Text(
          text = selected.displayName,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.bodySmall,
      )
      Text(
          text = ReportRepository.formatDuration(displayedPosition),
          fontWeight = FontWeight.Bold,
          textAlign = TextAlign.Center,
          modifier = Modifier.fillMaxWidth(),
          style = MaterialTheme.typography.headlineMedium,
      )
      SwipeScrubber(
          position = displayedPosition,
          duration = duration,
          seekMode = seekMode.value,
          // Pauses a running playback of this item while scrubbing; returns whether to resume afterwards.
          onDragStart = {
            scrubPosition.value = position
            val resumeAfterScrub = PlaybackScrub.shouldResume(
              player.value.isPlaying && player.value.mediaId == selected.id.toString(),
            )
            if (resumeAfterScrub) {
              // Runs only when shouldResume answers true for "this item is the one playing". Its
              // result travels through SwipeScrubber and comes back unchanged in onDragEnd.
              viewModel.pausePlayback()
            }
            scrubbing.value = true
            resumeAfterScrub
          },
          onDrag = { newPosition ->
            scrubPosition.value = newPosition
          },
          onDragEnd = { newPosition, resumeAfterScrub ->
            scrubPosition.value = newPosition
            viewModel.seekTo(newPosition)
            if (resumeAfterScrub) {
              // Called after seekTo, so playback that was paused at drag start resumes at the new
              // position rather than the old one. With a false flag, a stopped player stays
              // stopped after the seek.
              viewModel.togglePlayback()
            }
            scrubbing.value = false
          },
          modifier = Modifier.fillMaxWidth(),
      )
      // Elapsed time on the left, total length on the right, both formatted by the same helper as
      // the large readout.
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.Top,
      ) {
        Text(ReportRepository.formatDuration(displayedPosition))
        Text(ReportRepository.formatDuration(duration))
      }
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Center,
          verticalAlignment = Alignment.Top,
      ) {
        Button(
            onClick = {
              if(player.value.mediaId == selected.id.toString()) {
                viewModel.togglePlayback()
              } else {
                viewModel.play(selected)
              }
            },
            content = PlayButtonLabel(selected, player),
        )
      }
      // The German help text describes the gesture that SwipeScrubber implements: hold and drag, a
      // short glide after release, then playback continues there.
      Text(
          text = "Zeitstrahl halten und nach links oder rechts schieben. Nach dem Loslassen gleitet er kurz weiter; anschließend läuft die Wiedergabe dort weiter.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          textAlign = TextAlign.Center,
          modifier = Modifier.fillMaxWidth(),
          style = MaterialTheme.typography.labelSmall,
      )
      // The chips write seekMode. On the next composition its value changes the visible window and
      // the drag and fling mapping in SwipeScrubber.
      FlowRow(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
          verticalArrangement = Arrangement.Center,
          content = SeekModeChips(
              seekMode = seekMode,
          ),
      )
    }
  }
}

/**
 * Horizontal timeline under a fixed centre line. A drag moves the position from where it stood at
 * drag start; on release the timeline glides on to the fling target and then reports the end.
 */
@Composable
internal fun SwipeScrubber(
    position: Long,
    duration: Long,
    seekMode: PlaybackSeekMode,
    onDragStart: () -> Boolean,
    onDrag: (Long) -> Unit,
    onDragEnd: (Long, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Runs the fling animation after the gesture callback has returned. The scope belongs to this
    // composition, so leaving it cancels an unfinished glide.
    val scope = rememberCoroutineScope()
    // The gesture block outlives recompositions, so it reads the latest values through these.
    val currentPosition by rememberUpdatedState(position)
    val currentDuration by rememberUpdatedState(duration)
    val currentMode by rememberUpdatedState(seekMode)
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    val lineColor = MaterialTheme.colorScheme.onSurfaceVariant
    val markerColor = MaterialTheme.colorScheme.primary
    Canvas(
        modifier = modifier
            .height(48.dp)
            .testTag("SwipeScrubber")
            .pointerInput(Unit) {
                // pointerInput(Unit) never restarts, so these locals persist from one drag to the
                // next; onDragStart resets them each time.
                var startPosition = 0L
                var distance = 0f
                var resumeAfterScrub = false
                var dragPosition = 0L
                val velocityTracker = VelocityTracker()
                // Each drag maps from the fixed startPosition plus the total pixel distance, not
                // step by step. A drag of width/2 pixels therefore always lands at the same
                // position, whatever the size of the individual move events.
                detectHorizontalDragGestures(
                    onDragStart = {
                        startPosition = currentPosition
                        distance = 0f
                        dragPosition = startPosition
                        velocityTracker.resetTracking()
                        resumeAfterScrub = currentOnDragStart()
                    },
                    onHorizontalDrag = { change, amount ->
                        velocityTracker.addPointerInputChange(change)
                        distance += amount
                        dragPosition = PlaybackScrub.positionFromDrag(
                            startPosition, distance, size.width.toFloat(), currentDuration, currentMode,
                        )
                        currentOnDrag(dragPosition)
                    },
                    onDragEnd = {
                        val target = PlaybackScrub.flingTarget(
                            dragPosition,
                            velocityTracker.calculateVelocity().x,
                            size.width.toFloat(),
                            currentDuration,
                            currentMode,
                        )
                        val resume = resumeAfterScrub
                        scope.launch {
                            // Every animation frame is reported through onDrag, so the readout
                            // glides too; onDragEnd fires only after the animation finishes.
                            // resume is copied first so that a new drag starting during the glide,
                            // which overwrites resumeAfterScrub, cannot change this drag's flag.
                            animate(dragPosition.toFloat(), target.toFloat()) { value, _ -> currentOnDrag(value.toLong()) }
                            currentOnDragEnd(target, resume)
                        }
                    },
                    onDragCancel = { currentOnDragEnd(dragPosition, resumeAfterScrub) },
                )
            },
    ) {
        // The centre line marks the current position. A time t is drawn at centre + (t −
        // position)/window × width, so a full window spans the canvas width.
        val centre = size.width / 2f
        val window = seekMode.timelineWindowMs.toFloat()
        val tickMs = seekMode.timelineWindowMs / 10
        drawLine(lineColor, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f))
        // Ticks of the part of [0, duration] that lies in the visible window; they move left as
        // the position grows.
        var tick = ((position - seekMode.timelineWindowMs / 2) / tickMs).coerceAtLeast(0L) * tickMs
        // Stops at the end of the media or at the right window edge, whichever comes first;
        // nothing is drawn past duration.
        while (tick <= duration && tick <= position + seekMode.timelineWindowMs / 2) {
            val x = centre + (tick - position) / window * size.width
            drawLine(lineColor, Offset(x, size.height * 0.3f), Offset(x, size.height * 0.7f))
            tick += tickMs
        }
        // Drawn last and thicker, so the position marker lies over the ticks.
        drawLine(markerColor, Offset(centre, 0f), Offset(centre, size.height), strokeWidth = 3.dp.toPx())
    }
}

/**
 * Label of the play button: the selected item not loaded yet plays, a playing one pauses, a
 * loaded but stopped one resumes.
 */
internal fun PlayButtonLabel(
    selected: AudioItemEntity,
    player: State<PlayerSnapshot>,
): @Composable RowScope.() -> Unit = {
    Text(
        when {
            // Any other loaded item, or none, means this item would be started fresh.
            player.value.mediaId != selected.id.toString() -> "Abspielen"
            player.value.isPlaying -> "Pause"
            else -> "Fortsetzen"
        },
    )
}

/**
 * Passes the shared seekMode state through unchanged to PlayerSeekModeChips inside the flow row.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun SeekModeChips(seekMode: MutableState<PlaybackSeekMode>): @Composable FlowRowScope.() -> Unit = {
    PlayerSeekModeChips(seekMode)
}
