// Stand-in for Android's system documents provider (Storage Access Framework) over a local folder,
// used by tests and the launcher only. Robolectric has no system documents provider, so picked
// trees and documents (DocumentFile, DocumentsContract) reach real files through this one.
// It is a plain ContentProvider speaking the DocumentsContract protocol: Robolectric's
// ContentResolver.query calls the pre-Android-O query method, which DocumentsProvider refuses.
package de.torbevio.kensaudioapp.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class LocalDocumentsProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    // Document ids are absolute paths; a ".../children" URI lists the folder's entries.
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val cursor = MatrixCursor(projection ?: DOCUMENT_COLUMNS)
        val file = File(DocumentsContract.getDocumentId(uri))
        if (uri.lastPathSegment == "children") {
            file.listFiles().orEmpty().sortedBy { it.name }.forEach { addRow(cursor, it) }
        } else {
            addRow(cursor, file)
        }
        return cursor
    }

    override fun getType(uri: Uri): String? =
        File(DocumentsContract.getDocumentId(uri)).takeIf { it.exists() }?.let(::mimeType)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    // DocumentsContract.createDocument and deleteDocument arrive here, with the document in "uri".
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION")
        val uri = extras?.getParcelable<Uri>("uri") ?: return super.call(method, arg, extras)
        val file = File(DocumentsContract.getDocumentId(uri))
        return when (method) {
            "android:createDocument" -> {
                val created = File(file, extras.getString(Document.COLUMN_DISPLAY_NAME).orEmpty())
                val made = if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) {
                    created.mkdir()
                } else {
                    created.createNewFile()
                }
                // An existing name makes creation fail here, while the system's file-backed
                // documents providers choose a unique name instead.
                if (!made) throw FileNotFoundException("Kann ${created.path} nicht anlegen")
                val createdUri = if (DocumentsContract.isTreeUri(uri)) {
                    DocumentsContract.buildDocumentUriUsingTree(uri, created.absolutePath)
                } else {
                    documentUri(created)
                }
                Bundle().apply { putParcelable("uri", createdUri) }
            }
            "android:deleteDocument" -> {
                if (!file.deleteRecursively()) throw FileNotFoundException("Kann ${file.path} nicht löschen")
                Bundle()
            }
            else -> super.call(method, arg, extras)
        }
    }

    /**
     * Returns null here, and update and delete report 0 rows, whereas the platform's
     * DocumentsProvider throws UnsupportedOperationException for insert, update and delete.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun addRow(cursor: MatrixCursor, file: File) {
        if (!file.exists()) throw FileNotFoundException(file.path)
        val flags = if (file.isDirectory) {
            Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE
        } else {
            Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE
        }
        cursor.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, file.absolutePath)
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_MIME_TYPE, mimeType(file))
            .add(Document.COLUMN_FLAGS, flags)
    }

    private fun mimeType(file: File): String = if (file.isDirectory) {
        Document.MIME_TYPE_DIR
    } else {
        when (file.extension.lowercase()) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            "m4a" -> "audio/mp4"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    companion object {
        const val AUTHORITY = "de.torbevio.kensaudioapp.localdocs"

        private val DOCUMENT_COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_FLAGS,
        )

        /**
         * Registers the provider with Robolectric's ContentResolver, declared as the system
         * declares its documents providers.
         */
        fun install() {
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                exported = true
                grantUriPermissions = true
            }
            Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(info)
        }

        fun treeUri(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.absolutePath)

        fun documentUri(file: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, file.absolutePath)
    }
}
