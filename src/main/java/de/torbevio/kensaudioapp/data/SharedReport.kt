/*
 * Immutable value holding a Uri with its MIME type and display name.
 */
package de.torbevio.kensaudioapp.data

import android.net.Uri

data class SharedReport(
    val uri: Uri,
    val mimeType: String,
    val displayName: String,
)
