/*
 * Holds the raw comma-separated interval string, empty by default.
 */
package de.torbevio.kensaudioapp.data

internal data class SettingsData(
    val intervals: String = "",
)
