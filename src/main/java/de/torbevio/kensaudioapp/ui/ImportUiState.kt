/*
 * Closed set of import screen states, so a `when` over them must cover every case.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.ImportPreview
import de.torbevio.kensaudioapp.data.ImportProgress

sealed interface ImportUiState {
    /**
     * Plain objects, as these states carry no data.
     */
    data object Idle : ImportUiState
    data object Preparing : ImportUiState
    data class Preview(val value: ImportPreview) : ImportUiState
    data class Running(val progress: ImportProgress) : ImportUiState
}
