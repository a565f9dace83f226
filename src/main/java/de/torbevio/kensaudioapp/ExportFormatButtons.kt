/*
 * Renders one outlined button per ReportFormat constant inside a flow row. Each button is labelled
 * with the format's name and asks the view model to export in that format.
 */
package de.torbevio.kensaudioapp

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import de.torbevio.kensaudioapp.data.ReportFormat
import de.torbevio.kensaudioapp.ui.MainViewModel

@OptIn(ExperimentalLayoutApi::class)
internal class ExportFormatButtons(private val viewModel: MainViewModel) {
    @Composable
    fun FlowRowScope.Content() {
        // Because this iterates entries, a new enum constant gets its own button without any
        // change here.
        ReportFormat.entries.forEach { format ->
            OutlinedButton(content = { with(ExportFormatLabel(format)) { Content() } }, onClick = { viewModel.exportCurrent(format) })
        }
    }
}
