/*
 * Publishes each reported import progress on the view model as a running import state.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.ImportProgress

internal class ImportProgressUpdater(
    private val model: MainViewModel,
) {
    suspend operator fun invoke(progress: ImportProgress) {
        model._importState.value = ImportUiState.Running(progress)
    }
}
