/*
 * Shows a seek-mode picker: a "Spulen:" caption, then one assist chip per PlaybackSeekMode in a
 * flow row. Clicking a chip writes its mode into the shared MutableState, and every chip label
 * reads that state to mark the current choice.
 */
package de.torbevio.kensaudioapp

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.torbevio.kensaudioapp.ui.PlaybackSeekMode

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlayerSeekModeChips(seekMode: MutableState<PlaybackSeekMode>) {
    Text(
        "Spulen:",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.labelMedium,
    )
    // Chips follow the enum's declaration order, and remember keyed on mode keeps one click lambda
    // per chip across recompositions.
    PlaybackSeekMode.entries.forEach { mode ->
        AssistChip(
            onClick = remember(mode) { { seekMode.value = mode } },
            label = { SeekModeLabel(mode, seekMode) },
        )
    }
}

/**
 * The chosen mode gets a check mark before its label.
 */
@Composable
internal fun SeekModeLabel(mode: PlaybackSeekMode, seekMode: MutableState<PlaybackSeekMode>) {
    Text(if (seekMode.value == mode) "✓ ${mode.label}" else mode.label)
}
