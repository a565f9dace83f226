/*
 * Function object that, when invoked, asks the view model to seek playback to the bookmark's
 * positionMs.
 */
package de.torbevio.kensaudioapp

import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import de.torbevio.kensaudioapp.ui.MainViewModel

internal class SeekToBookmarkAction(
    private val viewModel: MainViewModel,
    private val bookmark: BookmarkEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.seekTo(bookmark.positionMs)
    }
}
