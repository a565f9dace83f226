/*
 * Exports the bookmarks of chosen audio items as a TXT, CSV or PDF file in the app cache and
 * returns a shareable content URI. create joins items and bookmarks into ReportRow values and
 * passes them to one writer per format. The text writers return a string, while createPdf draws
 * pages straight to the file.
 */
package de.torbevio.kensaudioapp.data

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import de.torbevio.kensaudioapp.data.db.AudioItemDao
import de.torbevio.kensaudioapp.data.db.BookmarkDao
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class ReportRepository(
    private val context: Context,
    private val audioDao: AudioItemDao,
    private val bookmarkDao: BookmarkDao,
) {
    /**
     * Throws IllegalArgumentException on an empty id list. Bookmarks whose audio item was not
     * fetched are dropped, and rows keep the DAO's order. File names have second resolution, so a
     * second export of one format in the same second overwrites the file.
     */
    suspend fun create(audioIds: List<UUID>, format: ReportFormat): SharedReport {
        require(audioIds.isNotEmpty())
        val items = audioDao.getByIds(audioIds).associateBy { it.id }
        val rows = bookmarkDao.getForAudioItems(audioIds).mapNotNull { bookmark ->
            val item = items[bookmark.audioItemId] ?: return@mapNotNull null
            ReportRow(item.displayName, bookmark.positionMs, bookmark.title, bookmark.note)
        }
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val file = File(directory, "Jans-Audio-Sprungmarken-$timestamp.${format.extension}")

        when (format) {
            ReportFormat.TXT -> file.writeText(createTxt(rows))
            ReportFormat.CSV -> file.writeText(createCsv(rows))
            ReportFormat.PDF -> createPdf(file, rows)
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return SharedReport(uri, format.mimeType, file.name)
    }

    private fun createTxt(rows: List<ReportRow>): String = buildString {
        appendLine("HANS – Sprungmarken")
        appendLine()
        // groupBy keeps first-seen order and gives each name one heading, even if its bookmarks
        // are not adjacent in rows.
        rows.groupBy { it.fileName }.forEach { (fileName, fileRows) ->
            appendLine(fileName)
            appendLine("-".repeat(fileName.length.coerceAtLeast(3)))
            fileRows.forEach { row ->
                appendLine("${formatDuration(row.positionMs)}  ${row.title.ifBlank { "Ohne Titel" }}")
                if (row.note.isNotBlank()) appendLine("  ${row.note.replace("\n", "\n  ")}")
            }
            appendLine()
        }
    }

    private fun createCsv(rows: List<ReportRow>): String = buildString {
        appendLine("Dateiname;Zeitstempel;Titel;Anmerkung")
        rows.forEach { row ->
            appendLine(listOf(row.fileName, formatDuration(row.positionMs), row.title, row.note).joinToString(";") { csv(it) })
        }
    }

    private fun createPdf(file: File, rows: List<ReportRow>) {
        val document = PdfDocument()
        val titlePaint = Paint().apply { textSize = 18f; isFakeBoldText = true }
        val bodyPaint = Paint().apply { textSize = 11f }
        // 595 by 842 points is A4. y is the drawing cursor shared by newPage and line.
        val pageHeight = 842
        val margin = 40
        val lineHeight = 16
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = 0

        fun newPage() {
            page?.let(document::finishPage)
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(595, pageHeight, pageNumber).create())
            y = 44
            page!!.canvas.drawText("HANS – Sprungmarken", margin.toFloat(), y.toFloat(), titlePaint)
            y += 30
        }

        fun line(text: String, bold: Boolean = false) {
            // A page break comes once y passes 797 and is checked again for each wrapped piece, so
            // a long note continues on the next page.
            if (page == null || y > pageHeight - 45) newPage()
            bodyPaint.isFakeBoldText = bold
            // Wrapping counts characters, not measured width. Line breaks become spaces first.
            wrapText(text.replace('\n', ' '), 88).forEach { wrapped ->
                if (y > pageHeight - 45) newPage()
                page!!.canvas.drawText(wrapped, margin.toFloat(), y.toFloat(), bodyPaint)
                y += lineHeight
            }
        }

        newPage()
        rows.groupBy { it.fileName }.forEach { (fileName, fileRows) ->
            line(fileName, bold = true)
            fileRows.forEach { row ->
                line("${formatDuration(row.positionMs)}  ${row.title.ifBlank { "Ohne Titel" }}")
                if (row.note.isNotBlank()) line("    ${row.note}")
            }
            y += 8
        }
        // The last page must be finished before writeTo. close runs even if writing fails.
        page?.let(document::finishPage)
        try {
            file.outputStream().use(document::writeTo)
        } finally {
            document.close()
        }
    }

    private fun wrapText(value: String, maxChars: Int): List<String> {
        // Example with maxChars 10: "aaaa bbbb cccc" gives "aaaa bbbb" and "cccc", because adding
        // cccc would make 14 characters.
        if (value.length <= maxChars) return listOf(value)
        val words = value.split(' ')
        val result = mutableListOf<String>()
        val line = StringBuilder()
        words.forEach { word ->
            if (line.isNotEmpty() && line.length + word.length + 1 > maxChars) {
                result += line.toString()
                line.clear()
            }
            if (line.isNotEmpty()) line.append(' ')
            line.append(word)
        }
        if (line.isNotEmpty()) result += line.toString()
        return result
    }

    private data class ReportRow(
        val fileName: String,
        val positionMs: Long,
        val title: String,
        val note: String,
    )

    companion object {
        fun formatDuration(positionMs: Long): String {
            // Negative positions clamp to zero. For example, 3 725 000 ms is 3725 s, which is 1 h,
            // 2 min and 5 s, so "1:02:05"; 65 000 ms gives "01:05".
            val seconds = positionMs.coerceAtLeast(0) / 1_000
            val hours = seconds / 3_600
            val minutes = seconds % 3_600 / 60
            val remainingSeconds = seconds % 60
            return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, remainingSeconds)
            else String.format("%02d:%02d", minutes, remainingSeconds)
        }

        fun csv(value: String): String = "\"${value.replace("\"", "\"\"")}\""
    }
}
