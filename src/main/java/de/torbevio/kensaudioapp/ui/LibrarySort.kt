/*
 * Library sort options, each carrying a German label string.
 */
package de.torbevio.kensaudioapp.ui

enum class LibrarySort(val label: String) {
    NAME("Name"),
    IMPORT_DATE("Datum"),
    DURATION("Dauer"),
    LAST_PLAYED("Zuletzt gehört")
}
