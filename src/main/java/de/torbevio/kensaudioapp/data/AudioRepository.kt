/*
 * Scans document trees for audio files, imports chosen candidates into the library and keeps those
 * library rows usable afterwards by checking availability, exporting, relinking and saving
 * playback positions. In imported mode the bytes are copied into an app-private audio directory;
 * in the other mode only the source URI is kept, backed by a persisted read grant. readCandidate
 * builds AudioCandidate values carrying a content fingerprint and the ids of rows already sharing
 * it, which is the data import reads from preview.candidates. Import progress is written to an
 * import batch row and streamed to a callback. Interrupted copies are left as ".part" files that
 * cleanupInterruptedImports deletes.
 */
package de.torbevio.kensaudioapp.data

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import de.torbevio.kensaudioapp.data.db.AudioItemDao
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.data.db.ImportBatchEntity
import de.torbevio.kensaudioapp.data.db.ImportBatchState
import de.torbevio.kensaudioapp.data.db.ImportDao
import de.torbevio.kensaudioapp.data.db.SelectedFolderDao
import de.torbevio.kensaudioapp.data.db.SelectedFolderEntity
import de.torbevio.kensaudioapp.data.db.SourceState
import de.torbevio.kensaudioapp.data.db.StorageMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * The content resolver and the audio directory are shared by every file operation below; most
 * methods that touch them switch to Dispatchers.IO themselves.
 */
class AudioRepository(
    internal val context: Context,
    internal val audioDao: AudioItemDao,
    private val importDao: ImportDao,
    private val selectedFolderDao: SelectedFolderDao
) {
    private val resolver = context.contentResolver
    /**
     * Copies made in imported mode are stored here as "<uuid>.<ext>", carrying an extra ".part"
     * suffix while the bytes are still being written.
     */
    internal val audioDirectory = File(context.filesDir, "audio")

    fun observeAudioItems(): Flow<List<AudioItemEntity>> = audioDao.observeAll()
    fun observeAudioItem(id: UUID): Flow<AudioItemEntity?> = audioDao.observeById(id)
    suspend fun getAudioItem(id: UUID): AudioItemEntity? = audioDao.getById(id)

    /**
     * Takes a persistent read grant on the tree, records the folder, then walks every subfolder
     * and returns the URIs of files that isSupportedAudio accepts.
     */
    suspend fun collectAudioFromTree(treeUri: Uri): List<Uri> = withContext(Dispatchers.IO) {
        persistReadPermission(treeUri)
        // The grant attempt has already run at this point, but an unusable tree is not recorded as
        // a selected folder.
        val root = DocumentFile.fromTreeUri(context, treeUri) ?: return@withContext emptyList()
        selectedFolderDao.upsert(
            SelectedFolderEntity(
                uri = treeUri.toString(),
                displayName = root.name ?: "Ausgewählter Ordner",
                persistedAt = System.currentTimeMillis()
            )
        )

        val result = mutableListOf<Uri>()
        val queue = ArrayDeque<DocumentFile>()
        queue += root
        while (queue.isNotEmpty()) {
            // Cancellation is checked between folders only; listing one large folder is not
            // interrupted.
            ensureActive()
            // removeLast makes the deque a stack, so the walk is depth first, and a folder's files
            // are added before any of its subfolders are opened.
            val folder = queue.removeLast()
            folder.listFiles().forEach { child ->
                when {
                    // There is no depth limit, so the whole subtree is visited.
                    child.isDirectory -> queue += child
                    child.isFile && isSupportedAudio(child.type, child.name) -> result += child.uri
                }
            }
        }
        result
    }

    /**
     * Processes candidates strictly in order. Per-file errors are counted as failures and the loop
     * carries on; only cancellation aborts the run, marking the batch CANCELLED and rethrowing.
     * The batch row is updated before and after each file and set to COMPLETED at the end.
     */
    suspend fun import(
        preview: ImportPreview,
        duplicatePolicy: DuplicatePolicy,
        onProgress: suspend (ImportProgress) -> Unit
    ): ImportResult = withContext(Dispatchers.IO) {
        audioDirectory.mkdirs()
        val now = System.currentTimeMillis()
        var imported = 0
        var skipped = 0
        var failed = 0
        var bytesDone = 0L
        // These two hold the current candidate's on-disk files while they could still be orphaned,
        // so the failure and cancellation handlers know what to delete.
        var temporaryFile: File? = null
        var finalFile: File? = null
        var batch = ImportBatchEntity(
            id = UUID.randomUUID(),
            state = ImportBatchState.RUNNING,
            totalCount = preview.candidates.size,
            completedCount = 0,
            skippedCount = 0,
            failedCount = 0,
            currentFile = null,
            errorMessage = null,
            createdAt = now,
            updatedAt = now
        )
        importDao.upsert(batch)

        try {
            preview.candidates.forEach { candidate ->
                ensureActive()
                // An unknown size that is reported as negative counts as 0, so the progress sums
                // never go backwards.
                val fileSize = candidate.fileSize.coerceAtLeast(0L)

                // Reads the loop counters at call time, so completed, skipped and failed reflect
                // the state at the moment of each report.
                suspend fun reportProgress(copiedBytes: Long) {
                    onProgress(
                        ImportProgress(
                            completed = imported,
                            total = preview.candidates.size,
                            skipped = skipped,
                            failed = failed,
                            currentFile = candidate.displayName,
                            currentFileTotalBytes = fileSize,
                            currentFileBytes = copiedBytes.coerceAtLeast(0L),
                            processedBytes = (bytesDone + copiedBytes).coerceAtLeast(0L),
                            totalBytes = preview.totalBytes
                        )
                    )
                }

                batch = batch.copy(
                    currentFile = candidate.displayName,
                    updatedAt = System.currentTimeMillis()
                )
                importDao.update(batch)
                // This first zero-byte report exposes the new current file before any work on it
                // starts.
                reportProgress(0L)

                // Under any policy other than SKIP, a duplicate is imported again as a new row
                // with a fresh id; the existing rows are left untouched.
                if (candidate.duplicateIds.isNotEmpty() &&
                    duplicatePolicy == DuplicatePolicy.SKIP
                ) {
                    skipped += 1
                } else {
                    try {
                        val itemId = UUID.randomUUID()
                        val managedUri = if (preview.storageMode == StorageMode.IMPORTED) {
                            // Example: "Song.MP3" gives "MP3", case kept; "track" has no dot and
                            // gives "bin"; "a.m-4a" gives "m4a". Non-alphanumerics are dropped and
                            // the result is capped at 10 characters.
                            val extension = candidate.displayName
                                .substringAfterLast('.', "bin")
                                .filter(Char::isLetterOrDigit)
                                .take(10)
                                .ifBlank { "bin" }
                            // Writing under a ".part" name means an incomplete copy never carries
                            // the final name; it is renamed only after both streams close.
                            val partial = File(audioDirectory, "$itemId.$extension.part")
                            temporaryFile = partial
                            val target = File(audioDirectory, "$itemId.$extension")
                            finalFile = target
                            val source = resolver.openInputStream(candidate.uri)
                                ?: error("Datei kann nicht gelesen werden")
                            source.use { input ->
                                FileOutputStream(partial).buffered().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var copied = 0L
                                    var reported = 0L
                                    while (true) {
                                        ensureActive()
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                        copied += read
                                        // Report at most every PROGRESS_REPORT_BYTES, and once the file is complete.
                                        if (copied - reported >= PROGRESS_REPORT_BYTES || copied >= fileSize) {
                                            reportProgress(copied)
                                            reported = copied
                                        }
                                    }
                                    // This catches the bytes after the last report when the
                                    // declared size was larger than the data actually read.
                                    if (copied != reported) {
                                        reportProgress(copied)
                                    }
                                }
                            }
                            // If the rename fails, the file is copied and then deleted instead.
                            // With overwrite = false the copy throws if the target already exists,
                            // and the catch below then removes both files.
                            if (!partial.renameTo(target)) {
                                partial.copyTo(target, overwrite = false)
                                partial.delete()
                            }
                            // From here only the final file is at risk, until the database row
                            // references it.
                            temporaryFile = null
                            Uri.fromFile(target).toString()
                        } else {
                            // No copy is made here. managedUri stays null, so playbackUri falls
                            // back to sourceUri, which needs the persisted grant.
                            persistReadPermission(candidate.uri)
                            null
                        }

                        audioDao.insert(
                            AudioItemEntity(
                                id = itemId,
                                sourceUri = candidate.uri.toString(),
                                managedUri = managedUri,
                                storageMode = preview.storageMode,
                                displayName = candidate.displayName,
                                mimeType = candidate.mimeType,
                                fileSize = candidate.fileSize,
                                durationMs = candidate.durationMs,
                                modifiedAt = candidate.modifiedAt,
                                fingerprint = candidate.fingerprint,
                                fullHash = null,
                                importedAt = System.currentTimeMillis(),
                                lastPlayedAt = null,
                                lastPlayedPositionMs = 0,
                                sourceState = SourceState.AVAILABLE
                            )
                        )
                        // Once inserted, the copy belongs to the row and must survive any later
                        // cleanup.
                        finalFile = null
                        imported += 1
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        // Deletes whichever of this candidate's files exist: the partial file if
                        // the copy failed, or the target if the rename fallback or the insert
                        // failed.
                        temporaryFile?.delete()
                        finalFile?.delete()
                        temporaryFile = null
                        finalFile = null
                        failed += 1
                    }
                }

                batch = batch.copy(
                    completedCount = imported,
                    skippedCount = skipped,
                    failedCount = failed,
                    currentFile = candidate.displayName,
                    updatedAt = System.currentTimeMillis()
                )
                importDao.update(batch)
                // Skipped and failed files also count their declared size, so processedBytes
                // reaches totalBytes at the end. bytesDone advances by the declared size, not by
                // the bytes actually copied.
                reportProgress(fileSize)
                bytesDone += fileSize
            }

            batch = batch.copy(
                state = ImportBatchState.COMPLETED,
                currentFile = null,
                updatedAt = System.currentTimeMillis()
            )
            importDao.update(batch)
        } catch (cancelled: CancellationException) {
            temporaryFile?.delete()
            finalFile?.delete()
            batch = batch.copy(
                state = ImportBatchState.CANCELLED,
                currentFile = null,
                updatedAt = System.currentTimeMillis()
            )
            importDao.update(batch)
            throw cancelled
        }

        ImportResult(imported, skipped, failed)
    }

    /**
     * Opens the playback URI read-only, which works for both the managed file URI and a content
     * URI. Any exception counts as unavailable, and the outcome is stored as the item's source
     * state and returned.
     */
    suspend fun refreshAvailability(item: AudioItemEntity): Boolean = withContext(Dispatchers.IO) {
        val available = runCatching {
            resolver.openAssetFileDescriptor(playbackUri(item), "r")?.use { true } ?: false
        }.getOrDefault(false)
        audioDao.updateSourceState(
            item.id,
            if (available) SourceState.AVAILABLE else SourceState.UNAVAILABLE
        )
        available
    }

    /**
     * Copies each row returned by getByIds into a new document in the target tree, named and typed
     * from the row. The first failure deletes that half-written document and rethrows, so
     * documents exported before it stay, and the count is returned only when every copy succeeded.
     */
    suspend fun exportAudio(audioIds: List<UUID>, targetTreeUri: Uri): Int =
        withContext(Dispatchers.IO) {
            val root = DocumentFile.fromTreeUri(context, targetTreeUri)
                ?: error("Der Zielordner ist nicht erreichbar")
            // A failed attempt to persist the read and write grant is ignored; the copy uses the
            // grant already held for this call.
            runCatching {
                resolver.takePersistableUriPermission(
                    targetTreeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }

            var count = 0
            audioDao.getByIds(audioIds).forEach { item ->
                val target = root.createFile(item.mimeType, item.displayName)
                    ?: error("${item.displayName} konnte im Zielordner nicht angelegt werden")
                try {
                    resolver.openInputStream(playbackUri(item))?.use { input ->
                        resolver.openOutputStream(target.uri, "w")?.use { output ->
                            input.copyTo(output)
                        } ?: error("Zieldatei kann nicht geschrieben werden")
                    } ?: error("Quelldatei kann nicht gelesen werden")
                    count += 1
                } catch (error: Exception) {
                    target.delete()
                    throw error
                }
            }
            count
        }

    /**
     * Accepts the new file if its fingerprint matches. If only size and duration match, a caller
     * flag is required; otherwise AmbiguousRelinkException is thrown. All errors come back as
     * Result.failure rather than being thrown.
     */
    suspend fun relink(
        item: AudioItemEntity,
        newUri: Uri,
        allowAmbiguousMatch: Boolean = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val candidate = readCandidate(newUri) ?: error("Die ausgewählte Datei ist nicht lesbar")
            val fingerprintMatches = candidate.fingerprint == item.fingerprint
            val metadataMatches = candidate.fileSize == item.fileSize &&
                candidate.durationMs == item.durationMs
            // Example: a re-saved file with a new modification time gets a different fingerprint,
            // because the time is hashed, but it still matches on size and duration, so it is
            // ambiguous.
            if (!fingerprintMatches && !metadataMatches) {
                error("Die ausgewählte Datei passt nicht zu Größe und Dauer der ursprünglichen Datei")
            }
            if (!fingerprintMatches && !allowAmbiguousMatch) {
                throw AmbiguousRelinkException()
            }
            // The id, managedUri and playback data are kept. For an imported item, playback stays
            // on the managed copy, because playbackUri prefers managedUri.
            persistReadPermission(newUri)
            audioDao.update(
                item.copy(
                    sourceUri = newUri.toString(),
                    displayName = candidate.displayName,
                    mimeType = candidate.mimeType,
                    fileSize = candidate.fileSize,
                    durationMs = candidate.durationMs,
                    modifiedAt = candidate.modifiedAt,
                    fingerprint = candidate.fingerprint,
                    sourceState = SourceState.AVAILABLE
                )
            )
        }
    }

    suspend fun updatePlaybackPosition(id: UUID, positionMs: Long) {
        // A negative position is clamped to 0, and the current time is passed along with it.
        audioDao.updatePlaybackPosition(
            id,
            positionMs.coerceAtLeast(0),
            System.currentTimeMillis()
        )
    }

    /**
     * Every ".part" file is deleted regardless of which batch wrote it, so calling this while an
     * import is copying would remove that import's partial file.
     */
    suspend fun cleanupInterruptedImports() {
        withContext(Dispatchers.IO) {
            audioDirectory.mkdirs()
            audioDirectory.listFiles { file -> file.name.endsWith(".part") }
                ?.forEach { it.delete() }
            importDao.markInterruptedAsCancelled(System.currentTimeMillis())
        }
    }

    fun playbackUri(item: AudioItemEntity): Uri {
        // managedUri takes precedence; if neither URI is set, this throws IllegalStateException.
        val raw = item.managedUri ?: item.sourceUri ?: error("Keine Audioquelle gespeichert")
        return Uri.parse(raw)
    }

    /**
     * Returns null when the metadata query throws or the document is not audio. An unreadable
     * duration becomes 0, and duplicates are the existing rows with the same fingerprint.
     */
    internal suspend fun readCandidate(uri: Uri): AudioCandidate? {
        val document = queryDocumentMetadata(uri) ?: return null
        if (!isSupportedAudio(document.mimeType, document.displayName)) return null

        val duration = readDuration(uri)
        val fingerprint = partialFingerprint(uri, document.fileSize, duration, document.modifiedAt)
        val duplicates = audioDao.findByFingerprint(fingerprint).map(AudioItemEntity::id)
        return AudioCandidate(
            uri = uri,
            displayName = document.displayName,
            mimeType = document.mimeType,
            fileSize = document.fileSize,
            durationMs = duration,
            modifiedAt = document.modifiedAt,
            fingerprint = fingerprint,
            duplicateIds = duplicates
        )
    }

    /**
     * Defaults apply when the cursor is null or empty: the last path segment as the name and a
     * size of -1, later clamped to 0.
     */
    private fun queryDocumentMetadata(uri: Uri): DocumentMetadata? {
        var displayName = uri.lastPathSegment ?: "Audio"
        var fileSize = -1L
        var modifiedAt: Long? = null
        var mimeType: String? = null
        runCatching {
            resolver.query(
                uri,
                arrayOf(
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
                ),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) displayName = cursor.getString(nameIndex)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        fileSize = cursor.getLong(sizeIndex)
                    }
                    val modifiedIndex = cursor.getColumnIndex(
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED
                    )
                    modifiedAt = if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) {
                        cursor.getLong(modifiedIndex)
                    } else {
                        null
                    }
                    val mimeIndex = cursor.getColumnIndex(
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                    )
                    mimeType = if (mimeIndex >= 0 && !cursor.isNull(mimeIndex)) {
                        cursor.getString(mimeIndex)
                    } else {
                        null
                    }
                }
            }
        }.onFailure {
            // This is a non-local return: a failed query makes the whole function return null.
            return null
        }
        // The MIME type comes from the resolver first, then the cursor column, then the file
        // extension.
        val documentMime = resolver.getType(uri) ?: mimeType ?: mimeFromName(displayName)
        return DocumentMetadata(
            displayName = displayName,
            mimeType = documentMime,
            fileSize = fileSize.coerceAtLeast(0),
            modifiedAt = modifiedAt
        )
    }

    /**
     * Returns 0 when the source cannot be opened or the duration key is missing or not numeric;
     * the retriever is released in every case.
     */
    private fun readDuration(uri: Uri): Long = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L)

    /**
     * Returns lowercase hex SHA-256 over "size|duration|modified" plus up to three 64 KiB samples.
     * Example: for size 1,000,000 the offsets are 0, 467232 and 934464. For a 40 KiB file all
     * three offsets are 0, and distinct leaves one sample. Read errors are ignored, so the
     * fingerprint can rest on metadata alone.
     */
    private fun partialFingerprint(
        uri: Uri,
        size: Long,
        duration: Long,
        modified: Long?
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$size|$duration|${modified ?: 0L}".toByteArray(Charsets.UTF_8))

        runCatching {
            resolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                FileInputStream(descriptor.fileDescriptor).use { input ->
                    val channel = input.channel
                    val offsets = listOf(
                        0L,
                        (size / 2 - 32 * 1024).coerceAtLeast(0L),
                        (size - 64 * 1024).coerceAtLeast(0L)
                    ).distinct()
                    for (offset in offsets) {
                        // If positioning fails, the read continues from wherever the shared
                        // channel position already is.
                        runCatching { channel.position(offset) }
                        val buffer = ByteArray(64 * 1024)
                        // A single read may return fewer than 64 KiB; only the bytes it returns
                        // are hashed.
                        val read = input.read(buffer)
                        if (read > 0) digest.update(buffer, 0, read)
                    }
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * takePersistableUriPermission throws when no persistable grant is offered; that failure is
     * ignored, and the current session grant is used instead.
     */
    private fun persistReadPermission(uri: Uri) {
        runCatching {
            resolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /**
     * fileSize is never negative and mimeType is never null once built by queryDocumentMetadata.
     */
    private data class DocumentMetadata(
        val displayName: String,
        val mimeType: String,
        val fileSize: Long,
        val modifiedAt: Long?
    )

    companion object {
        private const val PROGRESS_REPORT_BYTES = 256 * 1024L
        /**
         * These lowercase extensions are checked only when the MIME type does not start with
         * "audio/".
         */
        private val extensions = setOf("mp3", "aac", "ogg", "oga", "opus", "wav", "wave", "flac", "m4a", "mp4")

        /**
         * Example: "clip.MP4" with type "video/mp4" is accepted through its lowercased extension,
         * while a name with no dot gives "" and is rejected.
         */
        fun isSupportedAudio(mimeType: String?, name: String?): Boolean {
            if (mimeType?.startsWith("audio/") == true) return true
            val extension = name?.substringAfterLast('.', "")?.lowercase()
            return extension in extensions
        }

        /**
         * Unknown extensions map to "application/octet-stream"; the name check in isSupportedAudio
         * can still accept the file.
         */
        private fun mimeFromName(name: String): String =
            when (name.substringAfterLast('.', "").lowercase()) {
                "mp3" -> "audio/mpeg"
                "aac" -> "audio/aac"
                "ogg", "oga", "opus" -> "audio/ogg"
                "wav", "wave" -> "audio/wav"
                "flac" -> "audio/flac"
                "m4a", "mp4" -> "audio/mp4"
                else -> "application/octet-stream"
            }
    }
}
