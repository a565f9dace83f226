package de.torbevio.kensaudioapp.data

import java.io.File

internal fun File.readLimitedText(maxBytes: Long): String {
    // The limit is checked against the byte length on disk before anything is read.
    require(length() <= maxBytes) { "JSON-Datei ist zu groß" }
    return readText()
}
