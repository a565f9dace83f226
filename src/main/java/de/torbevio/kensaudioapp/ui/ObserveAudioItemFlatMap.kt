/*
 * Turns an optional id into the repository's flow for that audio item and forwards all its values
 * to the collector. A null id emits a single null instead.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class ObserveAudioItemFlatMap(
    private val model: MainViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<AudioItemEntity?>, uuid: UUID?) {
        val flow = if (uuid == null) {
            flowOf(null)
        } else {
            model.audioRepository.observeAudioItem(uuid)
        }

        collector.emitAll(flow)
    }
}
