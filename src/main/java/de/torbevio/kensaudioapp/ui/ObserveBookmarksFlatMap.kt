package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ObserveBookmarksFlatMap(
    private val model: MainViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<*>, uuid: UUID?) {
        // Callers must pass a collector of List<BookmarkEntity>.
        @Suppress("UNCHECKED_CAST")
        val typedCollector = collector as FlowCollector<List<BookmarkEntity>>

        // A null id emits one empty list instead of observing the repository.
        val flow = if (uuid == null) {
            flowOf(emptyList())
        } else {
            model.bookmarkRepository.observe(uuid)
        }

        typedCollector.emitAll(flow)
    }
}
