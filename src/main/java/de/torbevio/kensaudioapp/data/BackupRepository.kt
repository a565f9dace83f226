package de.torbevio.kensaudioapp.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.room.withTransaction
import de.torbevio.kensaudioapp.data.db.AppDatabase
import de.torbevio.kensaudioapp.data.db.AudioItemDao
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.data.db.BookmarkDao
import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import de.torbevio.kensaudioapp.data.db.FolderDao
import de.torbevio.kensaudioapp.data.db.SourceState
import de.torbevio.kensaudioapp.data.db.StorageMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BackupRepository(
    private val database: AppDatabase,
    private val context: Context,
    private val audioRepository: AudioRepository,
    audioItemDao: AudioItemDao,
    internal val bookmarkDao: BookmarkDao,
    internal val folderDao: FolderDao,
    private val settingsRepository: SettingsRepository,
) : BackupDestination {
    internal val audioDao = audioItemDao
    private val resolver = context.contentResolver
    private val restoreDirectory = File(context.cacheDir, "restore")
    // The app's own audio folder, where imports and restores keep their copies.
    private val audioDirectory get() = audioRepository.audioDirectory

    /**
     * One item's share of a restore. A null item adds only the bookmarks to the existing item.
     */
    data class RestorePlan(
        val item: AudioItemEntity?,
        val existing: AudioItemEntity?,
        val bookmarks: List<BookmarkEntity>,
    )

    override suspend fun writeBackup(audioIds: List<UUID>, targetTreeUri: Uri): BackupResult =
        withContext(Dispatchers.IO) {
            val items = audioDao.getByIds(audioIds)
            val bookmarks = bookmarkDao.getForAudioItems(items.map { it.id }).groupBy { it.audioItemId }
            val folders = folderDao.getAll()
            // The same limits as the restore side, so every written backup can be read back; the
            // bookmark count checked per item is the largest one.
            BackupValidationLimits.requireCounts(items.size, folders.size, bookmarks.values.maxOfOrNull { it.size } ?: 0)
            BackupValidationLimits.requireTotalBookmarkCount(bookmarks.values.sumOf { it.size })
            bookmarks.values.flatten().forEach { BookmarkRules.requireBackupSafe(it.title, it.note) }

            val root = DocumentFile.fromTreeUri(context, targetTreeUri)
                ?: error("Der Zielordner ist nicht erreichbar")
            val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
            val fileName = "KensAudio-Sicherung-$timestamp.zip"
            val target = root.createFile("application/zip", fileName)
                ?: error("Die Sicherungsdatei konnte im Zielordner nicht angelegt werden")
            try {
                val output = resolver.openOutputStream(target.uri, "w")
                    ?: error("Die Sicherungsdatei kann nicht geschrieben werden")
                ZipOutputStream(output.buffered()).use { zip ->
                    val itemsJson = JSONArray()
                    items.forEach { item ->
                        itemsJson.put(writeItem(zip, item, bookmarks[item.id].orEmpty()))
                    }
                    // The manifest comes last because it carries the hashes of the copied audio.
                    val manifest = JSONObject()
                        .put("formatVersion", BackupFormat.CURRENT_VERSION)
                        .put("createdAt", System.currentTimeMillis())
                        .put("application", context.packageName)
                        .put("folders", JSONArray(folders.map { folder ->
                            JSONObject()
                                .put("id", folder.id.toString())
                                .put("name", folder.name)
                                .put("createdAt", folder.createdAt)
                                .put("updatedAt", folder.updatedAt)
                        }))
                        .put("settings", JSONObject().put("skipIntervals", JSONArray(settingsRepository.getSkipIntervals())))
                        .put("items", itemsJson)
                    zip.putNextEntry(ZipEntry("manifest.json"))
                    zip.write(manifest.toString().toByteArray())
                    zip.closeEntry()
                }
            } catch (failure: Throwable) {
                // A half-written backup must not stay behind in the target folder.
                target.delete()
                throw failure
            }
            BackupResult(target.name ?: fileName, items.size)
        }

    /**
     * Writes the item's audio and bookmarks into the zip and returns its manifest entry. The
     * audio is copied to a temporary file first, so the hashes cover exactly the bytes written.
     */
    private fun writeItem(zip: ZipOutputStream, item: AudioItemEntity, bookmarks: List<BookmarkEntity>): JSONObject {
        val temporary = File.createTempFile("backup-", ".audio", context.cacheDir)
        try {
            val input = resolver.openInputStream(audioRepository.playbackUri(item))
                ?: error("${item.displayName} kann nicht gelesen werden")
            input.use { source -> temporary.outputStream().use { source.copyTo(it) } }
            val snapshot = BackupHashing.snapshot(temporary, item.durationMs, item.modifiedAt)

            zip.putNextEntry(ZipEntry("items/${item.id}/audio.${audioExtension(item.displayName)}"))
            temporary.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
            val bookmarksJson = JSONArray(bookmarks.map { bookmark ->
                JSONObject()
                    .put("id", bookmark.id.toString())
                    .put("positionMs", bookmark.positionMs)
                    .put("title", bookmark.title)
                    .put("note", bookmark.note)
                    .put("createdAt", bookmark.createdAt)
                    .put("updatedAt", bookmark.updatedAt)
            })
            zip.putNextEntry(ZipEntry("items/${item.id}/bookmarks.json"))
            zip.write(bookmarksJson.toString().toByteArray())
            zip.closeEntry()

            return JSONObject()
                .put("id", item.id.toString())
                .put("folderId", item.folderId?.toString() ?: JSONObject.NULL)
                .put("sourceUri", item.sourceUri ?: JSONObject.NULL)
                .put("displayName", item.displayName)
                .put("mimeType", item.mimeType)
                .put("storageMode", item.storageMode.name)
                .put("fileSize", snapshot.fileSize)
                .put("durationMs", snapshot.durationMs)
                .put("modifiedAt", snapshot.modifiedAt ?: JSONObject.NULL)
                .put("fingerprint", snapshot.fingerprint)
                .put("fullHash", snapshot.fullHash)
                .put("importedAt", item.importedAt)
                .put("lastPlayedAt", item.lastPlayedAt ?: JSONObject.NULL)
                .put("lastPlayedPositionMs", item.lastPlayedPositionMs)
        } finally {
            temporary.delete()
        }
    }

    suspend fun inspectBackup(uri: Uri): RestorePreview = withContext(Dispatchers.IO) {
        val root = File(restoreDirectory, UUID.randomUUID().toString())
        try {
            val backup = extractAndValidate(uri, root)
            val existingIds = audioDao.getAll().map { it.id }.toSet()
            RestorePreview(
                itemCount = backup.items.size,
                conflictCount = backup.items.count { it.id in existingIds },
                displayNames = backup.items.map { it.displayName },
            )
        } finally {
            root.deleteRecursively()
        }
    }

    suspend fun restore(uri: Uri, policy: RestorePolicy): RestoreResult = withContext(Dispatchers.IO) {
        val root = File(restoreDirectory, UUID.randomUUID().toString())
        // Files created for this restore, deleted again if it fails.
        val copiedFiles = mutableListOf<File>()
        // Copies that would replace an existing file wait beside it until the commit.
        val stagedFiles = mutableMapOf<File, File>()
        try {
            val backup = extractAndValidate(uri, root)
            val existingItems = audioDao.getAll().associateBy { it.id }
            val existingFolderIds = folderDao.getAll().map { it.id }.toSet()
            val restoresGlobals = RestoreRules.restoresGlobals(policy)
            val foldersToInsert = if (restoresGlobals) {
                backup.folders.filter { it.id !in existingFolderIds }
            } else {
                emptyList()
            }
            val folderIds = existingFolderIds + foldersToInsert.map { it.id }
            audioDirectory.mkdirs()

            fun copyAudio(item: ValidatedBackupItem, id: UUID): File {
                val target = File(audioDirectory, "$id.${item.audioFile.extension}")
                if (target.exists()) {
                    val staged = File(audioDirectory, "${target.name}.restore")
                    item.audioFile.copyTo(staged, overwrite = true)
                    copiedFiles += staged
                    stagedFiles[staged] = target
                } else {
                    item.audioFile.copyTo(target)
                    copiedFiles += target
                }
                return target
            }

            fun bookmarksFor(item: ValidatedBackupItem, audioId: UUID, newIds: Boolean) = item.bookmarks.map { bookmark ->
                BookmarkEntity(
                    id = if (newIds) RestoreRules.newBookmarkId(bookmark.id, policy) else bookmark.id,
                    audioItemId = audioId,
                    positionMs = bookmark.positionMs,
                    title = bookmark.title,
                    note = bookmark.note,
                    createdAt = bookmark.createdAt,
                    updatedAt = bookmark.updatedAt,
                )
            }

            val plans = backup.items.mapNotNull { item ->
                val existing = existingItems[item.id]
                when {
                    existing != null && policy == RestorePolicy.KEEP_LOCAL -> null
                    existing != null && policy == RestorePolicy.MERGE -> {
                        RestorePlan(null, existing, bookmarksFor(item, existing.id, newIds = true))
                    }
                    else -> {
                        RestoreRules.requireSafeOverwrite(policy, existing != null, backup.version, item.fullHash)
                        // Under AS_COPY a conflicting item comes back beside the local one.
                        val asCopy = existing != null && policy == RestorePolicy.AS_COPY
                        val id = if (asCopy) UUID.randomUUID() else item.id
                        val file = copyAudio(item, id)
                        val entity = AudioItemEntity(
                            id = id,
                            folderId = item.folderId?.takeIf { it in folderIds },
                            sourceUri = item.sourceUri,
                            managedUri = Uri.fromFile(file).toString(),
                            storageMode = StorageMode.IMPORTED,
                            displayName = item.displayName,
                            mimeType = item.mimeType,
                            fileSize = item.fileSize,
                            durationMs = item.durationMs,
                            modifiedAt = item.modifiedAt,
                            fingerprint = item.fingerprint,
                            fullHash = item.fullHash,
                            importedAt = item.importedAt,
                            lastPlayedAt = item.lastPlayedAt,
                            lastPlayedPositionMs = item.lastPlayedPositionMs,
                            sourceState = SourceState.AVAILABLE,
                        )
                        RestorePlan(entity, existing.takeUnless { asCopy }, bookmarksFor(item, id, newIds = asCopy))
                    }
                }
            }

            database.withTransaction {
                restoreTransaction(foldersToInsert, plans, this@BackupRepository, policy)
            }
            // Committed rows now point to these files, so a later failure must not delete them.
            copiedFiles.clear()
            // After the commit the staged copies replace the files they were meant for.
            stagedFiles.forEach { (staged, target) ->
                if (!staged.renameTo(target)) {
                    staged.copyTo(target, overwrite = true)
                    staged.delete()
                }
            }
            val warning = RestoreSettingsPolicy.applyAfterCommit(
                committed = true,
                intervals = backup.skipIntervals.takeIf { restoresGlobals },
                apply = settingsRepository::applySkipIntervals,
            )
            RestoreResult(plans.size, warning)
        } catch (failure: Throwable) {
            copiedFiles.forEach(File::delete)
            throw failure
        } finally {
            root.deleteRecursively()
        }
    }

    suspend fun cleanupInterruptedRestores() {
        withContext(Dispatchers.IO) {
            RestoreCleanup.cleanup(
                restoreDirectory,
                audioDirectory,
                audioDao.getAll().mapNotNull { it.managedUri }.toSet(),
            )
        }
    }

    private fun extractAndValidate(uri: Uri, root: File): ValidatedBackup {
        val input = resolver.openInputStream(uri) ?: error("Die Sicherung kann nicht gelesen werden")
        input.use { BackupArchive.extract(it, root) }
        return BackupValidation.validate(root)
    }

    /**
     * Keeps only ASCII letters and digits, at most 10, as the archive accepts; e.g. "a.MP3" gives
     * "MP3" and a name without a usable extension gives "bin".
     */
    private fun audioExtension(displayName: String): String = displayName
        .substringAfterLast('.', "")
        .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
        .take(10)
        .ifEmpty { "bin" }
}
