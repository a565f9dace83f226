/*
 * Runs a confirmed import and mirrors it into the view model. It first publishes a starting
 * progress, then passes the repository a callback that keeps replacing that progress. Afterwards
 * it resets the state to idle and emits a summary or an error message. Because runCatching also
 * catches cancellation, the state is reset to idle then too, but no message is emitted.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.DuplicatePolicy
import de.torbevio.kensaudioapp.data.ImportPreview
import de.torbevio.kensaudioapp.data.ImportProgress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class ConfirmImportRunner(
    private val preview: ImportPreview,
    private val policy: DuplicatePolicy,
    private val model: MainViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val first = preview.candidates.firstOrNull()
        // Shows a running state before the repository reports anything: zero counts, the candidate
        // total, and the first candidate's name and size, with a negative size clamped to 0. An
        // empty preview gives a null name and size 0.
        model._importState.value = ImportUiState.Running(
            ImportProgress(
                0,
                preview.candidates.size,
                0,
                0,
                first?.displayName,
                0L,
                first?.fileSize?.coerceAtLeast(0L) ?: 0L,
                0L,
                preview.totalBytes,
            ),
        )
        runCatching {
            model.audioRepository.import(
                preview = preview,
                duplicatePolicy = policy,
                onProgress = ImportProgressUpdater(model)::invoke,
            )
        }.onSuccess { result ->
            model._importState.value = ImportUiState.Idle
            model._events.emit(
                UiEvent.Message(
                    "Import abgeschlossen: ${result.imported} übernommen, ${result.skipped} übersprungen, ${result.failed} fehlgeschlagen.",
                ),
            )
        }.onFailure { error ->
            model._importState.value = ImportUiState.Idle
            if (error !is CancellationException) {
                model._events.emit(UiEvent.Message(error.message ?: "Import fehlgeschlagen."))
            }
        }
    }
}
