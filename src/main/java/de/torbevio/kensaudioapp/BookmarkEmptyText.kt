/*
 * Shows one of two messages as a lazy list item, chosen by whether the observed bookmark list is
 * empty.
 */
package de.torbevio.kensaudioapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.torbevio.kensaudioapp.data.db.BookmarkEntity

internal class BookmarkEmptyText(private val bookmarks: State<List<BookmarkEntity>>) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading the state during composition makes this text recompose whenever the list
        // changes.
        Text(if (bookmarks.value.isEmpty()) "Noch keine Sprungmarken." else "Keine passende Sprungmarke.")
    }
}
