package de.torbevio.kensaudioapp.data

/**
 * Export formats in button order; extension names the file, mimeType goes to the share sheet.
 */
enum class ReportFormat(val extension: String, val mimeType: String) {
    TXT("txt", "text/plain"),
    CSV("csv", "text/csv"),
    PDF("pdf", "application/pdf"),
}
