/*
 * Wraps deleting one bookmark as a no-argument function, so it can be passed directly as a click
 * handler.
 */
package de.torbevio.kensaudioapp

import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import de.torbevio.kensaudioapp.ui.MainViewModel

internal class DeleteBookmarkAction(
    private val viewModel: MainViewModel,
    private val bookmark: BookmarkEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteBookmark(bookmark)
    }
}
