/*
 * Turns an optional id into the repository's bookmark flow and forwards every list to the
 * collector. A null id emits one empty list, so consumers still receive a value.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ObserveBookmarksFlatMap(
    private val model: MainViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<List<BookmarkEntity>>, uuid: UUID?) {
        val flow = if (uuid == null) {
            flowOf(emptyList())
        } else {
            model.bookmarkRepository.observe(uuid)
        }

        collector.emitAll(flow)
    }
}
