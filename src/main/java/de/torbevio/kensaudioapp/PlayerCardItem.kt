/*
 * Places the player card as a full-width item in a lazy list and passes every value it was built
 * with straight on to PlayerCardContent, which provides the card's body. The plain Long values are
 * fixed when this item is built. In contrast, scrubPosition, scrubbing and seekMode are
 * MutableState objects shared with the caller, and player is read-only state that still follows
 * updates.
 */
package de.torbevio.kensaudioapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.media.PlayerSnapshot
import de.torbevio.kensaudioapp.ui.MainViewModel
import de.torbevio.kensaudioapp.ui.PlaybackSeekMode

internal class PlayerCardItem(
    private val selected: AudioItemEntity,
    private val displayedPosition: Long,
    private val duration: Long,
    private val scrubPosition: MutableState<Long>,
    private val position: Long,
    private val player: State<PlayerSnapshot>,
    private val viewModel: MainViewModel,
    private val scrubbing: MutableState<Boolean>,
    private val seekMode: MutableState<PlaybackSeekMode>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = PlayerCardContent(
                selected = selected,
                displayedPosition = displayedPosition,
                duration = duration,
                scrubPosition = scrubPosition,
                position = position,
                player = player,
                viewModel = viewModel,
                scrubbing = scrubbing,
                seekMode = seekMode,
            ),
        )
    }
}
