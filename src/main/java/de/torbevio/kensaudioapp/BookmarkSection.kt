/*
 * Draws the header of the bookmark area in a lazy list: a divider, a title row with an add button,
 * and a single-line search field. It holds no state of its own. Both inputs are MutableState
 * objects owned by the caller, so whatever reads them elsewhere sees the button press and the
 * typed query.
 */
package de.torbevio.kensaudioapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class BookmarkSection(
    private val bookmarkQuery: MutableState<String>,
    private val addingBookmark: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        HorizontalDivider()
        // SpaceBetween pushes the title to the start and the button to the end of the full-width
        // row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Sprungmarken", style = MaterialTheme.typography.titleLarge)
            // This only sets the flag to true and never resets it, so something outside must clear
            // it.
            Button(content = { Text("Hinzufügen") }, onClick = { addingBookmark.value = true })
        }
        // The field is controlled: each edit is written back to bookmarkQuery, and the shown text
        // is read from that state.
        OutlinedTextField(
            value = bookmarkQuery.value,
            onValueChange = { bookmarkQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("nach Bezeichnung suchen") },
            singleLine = true,
        )
    }
}
