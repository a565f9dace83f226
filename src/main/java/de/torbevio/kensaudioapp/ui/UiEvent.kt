/*
 * Sealed set of UI events carrying either message text or a shared report.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.SharedReport

sealed interface UiEvent {
    data class Message(val text: String) : UiEvent
    data class Share(val report: SharedReport) : UiEvent
}
