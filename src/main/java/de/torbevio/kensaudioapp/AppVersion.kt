/*
 * Formats a version name for display, e.g. "1.2" becomes "Version 1.2".
 */
package de.torbevio.kensaudioapp

object AppVersion {
    fun visibleLabel(versionName: String): String {
        return "Version $versionName"
    }
}
