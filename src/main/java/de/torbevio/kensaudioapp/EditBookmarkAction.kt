/*
 * Function object that, when invoked, stores its bookmark in the caller-owned bookmarkDialog
 * state, replacing any value held there before.
 */
package de.torbevio.kensaudioapp

import androidx.compose.runtime.MutableState
import de.torbevio.kensaudioapp.data.db.BookmarkEntity

internal class EditBookmarkAction(
    private val bookmark: BookmarkEntity,
    private val bookmarkDialog: MutableState<BookmarkEntity?>,
) : () -> Unit {
    override fun invoke() {
        bookmarkDialog.value = bookmark
    }
}
