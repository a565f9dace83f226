/*
 * Selects the first item's id only when nothing is selected yet and the emitted list is non-empty.
 * An existing selection is never replaced.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelSelectFirstCollector(
    private val model: MainViewModel,
) : FlowCollector<List<AudioItemEntity>> {
    override suspend fun emit(value: List<AudioItemEntity>) {
        if (model.selectedId.value == null && value.isNotEmpty()) {
            model.selectedId.value = value.first().id
        }
    }
}
