/*
 * Supplies a button's row content, using the report format's enum constant name unchanged as the
 * label text.
 */
package de.torbevio.kensaudioapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.torbevio.kensaudioapp.data.ReportFormat

internal class ExportFormatLabel(private val format: ReportFormat) {
    @Composable
    fun RowScope.Content() {
        Text(format.name)
    }
}
