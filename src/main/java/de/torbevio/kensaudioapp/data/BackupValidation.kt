/*
 * Checks an unpacked backup directory against its manifest.json and returns a ValidatedBackup only
 * when every check passes. Any failure throws IllegalArgumentException, from require or from the
 * field helpers, with a German message. validate reads the manifest header, then the folders and
 * skip intervals (format version 2 and later only), then each item in turn. For each item it
 * matches the file under items/<id> against the declared size, a partial fingerprint and an
 * optional full SHA-256, then parses its bookmarks.json. Folder ids gathered first let item folder
 * references be checked, and one bookmark id set shared across all items rejects duplicates in the
 * whole backup.
 */
package de.torbevio.kensaudioapp.data

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID

internal object BackupValidation {
    /**
     * Matches exactly 64 hex digits in either case; matches() needs the whole string to fit, and
     * hashes are lowercased only when stored.
     */
    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")

    /**
     * Checks run in document order and stop at the first failure, so no partial result is ever
     * returned.
     */
    fun validate(root: File): ValidatedBackup {
        val manifestFile = File(root, "manifest.json")
        require(manifestFile.isFile) { "Manifest fehlt im Sicherungspaket" }
        // The size cap is applied before parsing, so an oversized manifest is rejected without
        // being read into memory.
        val manifestJson = JSONObject(manifestFile.readLimitedText(BackupValidationLimits.MAX_MANIFEST_BYTES))
        val formatVersion = manifestJson.requiredInt("formatVersion")
        require(BackupFormat.isSupported(formatVersion)) {
            "Nicht unterstützte Sicherungsversion"
        }
        // createdAt and application are only checked for presence and range; their values are not
        // kept in the result.
        manifestJson.requiredLong("createdAt", minimum = 0L)
        manifestJson.requiredString("application", maxLength = BackupValidationLimits.MAX_APPLICATION)
        // Version 1 has no folders, so folderIds stays empty and any item folderId in such a
        // backup fails the check below.
        val folders = if (formatVersion >= 2) {
            val foldersJson = manifestJson.requiredArray("folders")
            BackupValidationLimits.requireFolderCount(foldersJson.length())
            foldersJson.parseFolders()
        } else {
            emptyList()
        }
        val folderIds = folders.map { it.id }.toSet()
        val preferredSkipIntervals = if (formatVersion >= 2) {
            val preferencesJson = manifestJson.requiredObject("settings")
            val rawValues = preferencesJson.requiredArray("skipIntervals")
            val values = buildList {
                for (index in 0 until rawValues.length()) {
                    val value = rawValues.opt(index)
                    // Any non-numeric entry, such as a string "15", rejects the whole list.
                    require(value is Number) { "Ungültiges Spulintervall" }
                    add(value.toInt())
                }
            }
            // Between 1 and 12 entries, no duplicates, each from 1 to 3,600; for example [10, 30,
            // 30] fails on the duplicate 30.
            require(values.isNotEmpty() && values.size <= 12 && values.distinct().size == values.size &&
                values.all { it in 1..3_600 }
            ) { "Ungültige Spulintervalle" }
            values
        } else {
            // null rather than an empty list marks a backup that carries no interval settings.
            null
        }
        // seenIds holds item ids; seenBookmarkIds is passed to every parseBookmarks call, so
        // bookmark ids must be unique across all items, not just within one.
        val seenIds = mutableSetOf<UUID>()
        val seenBookmarkIds = mutableSetOf<UUID>()

        val itemsJson = manifestJson.requiredArray("items")
        // Bookmarks are counted as zero here to check item and folder counts up front; each item's
        // bookmarks are checked inside the loop.
        BackupValidationLimits.requireCounts(
            itemCount = itemsJson.length(),
            folderCount = folders.size,
            bookmarkCount = 0,
        )
        require(itemsJson.length() > 0) { "Sicherungspaket enthält keine Audiodateien" }
        val items = buildList {
            for (index in 0 until itemsJson.length()) {
                val itemJson = itemsJson.getJSONObject(index)
                val id = itemJson.requiredUuid("id")
                // Set.add returns false for an id already seen, which turns a repeated id into a
                // failure.
                require(seenIds.add(id)) { "Doppelte Audio-ID im Sicherungspaket" }
                val folderId = itemJson.optionalUuid("folderId")
                // A folderId is allowed only if it names a folder declared in this manifest.
                require(folderId == null || folderId in folderIds) {
                    "Unbekannte Ordner-ID im Sicherungspaket"
                }
                val fileSize = itemJson.requiredLong("fileSize", minimum = 0L)
                val duration = itemJson.requiredLong("durationMs", minimum = 0L)
                val modified = itemJson.optionalLong("modifiedAt", minimum = 0L)
                require(itemJson.requiredString("storageMode") in setOf("IMPORTED", "LINKED")) {
                    "Ungültiger Speichermodus im Sicherungspaket"
                }
                val fingerprint = itemJson.requiredHash("fingerprint")
                // Length is capped at 64 before the pattern check; the hash is optional for
                // version 1 and required from version 2 on.
                val fullHash = itemJson.optionalString("fullHash", maxLength = 64)
                if (fullHash != null) {
                    require(sha256Pattern.matches(fullHash)) { "Ungültiger vollständiger Audio-Hash" }
                }
                require(formatVersion < 2 || fullHash != null) {
                    "Pflichtfeld vollständiger Audio-Hash fehlt oder ist ungültig"
                }

                // The directory name is the UUID's canonical lowercase string form.
                val itemDirectory = File(root, "items/$id")
                require(itemDirectory.isDirectory) { "Audio-Ordner im Sicherungspaket fehlt" }
                // listFiles can return null, hence orEmpty; exactly one regular file named audio.*
                // must exist, with any extension.
                val audioFiles = itemDirectory.listFiles().orEmpty()
                    .filter { it.isFile && it.name.startsWith("audio.") }
                require(audioFiles.size == 1) { "Audiodatei im Sicherungspaket fehlt oder ist mehrdeutig" }
                val audioFile = audioFiles.single()
                // The cheap size check runs before any hashing, and the fingerprint below uses
                // this same size.
                require(audioFile.length() == fileSize) {
                    "Audiodateigröße stimmt nicht mit dem Manifest überein"
                }
                // The fingerprint is recomputed from the manifest's own size, duration and
                // modifiedAt, so these values and the file bytes must both match what was hashed;
                // case is ignored.
                require(
                    partialFingerprint(
                        file = audioFile,
                        size = fileSize,
                        duration = duration,
                        modifiedAt = modified,
                    ).equals(fingerprint, ignoreCase = true),
                ) { "Audio-Fingerabdruck stimmt nicht mit dem Manifest überein" }
                // Reads the entire file, so it runs only after the cheaper checks have passed.
                if (fullHash != null) {
                    require(sha256(audioFile).equals(fullHash, ignoreCase = true)) {
                        "Audio-Hash stimmt nicht mit dem Manifest überein"
                    }
                }

                val bookmarksFile = File(itemDirectory, "bookmarks.json")
                require(bookmarksFile.isFile) { "Sprungmarken-Datei im Sicherungspaket fehlt" }
                val bookmarksJson = JSONArray(
                    bookmarksFile.readLimitedText(BackupValidationLimits.MAX_BOOKMARKS_BYTES),
                )
                // Repeats the count check with this item's bookmark count as the per-item figure.
                BackupValidationLimits.requireCounts(
                    itemCount = itemsJson.length(),
                    folderCount = folders.size,
                    bookmarkCount = bookmarksJson.length(),
                )
                // seenBookmarkIds.size is the number of bookmarks from earlier items, so 40
                // earlier plus 25 here checks a total of 65 before parsing.
                BackupValidationLimits.requireTotalBookmarkCount(
                    seenBookmarkIds.size + bookmarksJson.length(),
                )
                // Adds this item's bookmark ids to the shared set, which raises the total seen by
                // the next item.
                val bookmarks = bookmarksJson.parseBookmarks(seenBookmarkIds)
                // The remaining text and time fields are read only after the file checks;
                // fingerprint and hash are lowercased so stored values do not depend on the
                // manifest's case.
                add(
                    ValidatedBackupItem(
                        id = id,
                        folderId = folderId,
                        sourceUri = itemJson.optionalString("sourceUri"),
                        displayName = itemJson.requiredString("displayName", maxLength = BackupValidationLimits.MAX_DISPLAY_NAME),
                        mimeType = itemJson.requiredString("mimeType", maxLength = BackupValidationLimits.MAX_MIME_TYPE),
                        fileSize = fileSize,
                        durationMs = duration,
                        modifiedAt = modified,
                        fingerprint = fingerprint.lowercase(),
                        fullHash = fullHash?.lowercase(),
                        importedAt = itemJson.requiredLong("importedAt", minimum = 0L),
                        lastPlayedAt = itemJson.optionalLong("lastPlayedAt", minimum = 0L),
                        lastPlayedPositionMs = itemJson.requiredLong("lastPlayedPositionMs", minimum = 0L),
                        audioFile = audioFile,
                        bookmarks = bookmarks,
                    ),
                )
            }
        }
        return ValidatedBackup(
            version = formatVersion,
            items = items,
            folders = folders,
            skipIntervals = preferredSkipIntervals,
        )
    }

    /**
     * Folder ids must be unique, and names are trimmed before FolderRules validation and a
     * case-insensitive uniqueness check. "Hörbuch" and " hörbuch" therefore collide, while the
     * stored name keeps its original case.
     */
    private fun JSONArray.parseFolders(): List<ValidatedFolder> {
        val seenIds = mutableSetOf<UUID>()
        val seenNames = mutableSetOf<String>()
        return buildList {
            for (index in 0 until length()) {
                val folderJson = getJSONObject(index)
                val id = folderJson.requiredUuid("id")
                require(seenIds.add(id)) { "Doppelte Ordner-ID im Sicherungspaket" }
                val name = folderJson.requiredString("name", maxLength = BackupValidationLimits.MAX_FOLDER_NAME).trim()
                require(FolderRules.isValidName(name) && seenNames.add(name.lowercase())) {
                    "Doppelter oder ungültiger Ordnername im Sicherungspaket"
                }
                add(
                    ValidatedFolder(
                        id = id,
                        name = name,
                        createdAt = folderJson.requiredLong("createdAt", minimum = 0L),
                        updatedAt = folderJson.requiredLong("updatedAt", minimum = 0L),
                    ),
                )
            }
        }
    }

    /**
     * Title and note may be absent or empty and are stored as "" when missing; positionMs and
     * timestamps must be non-negative integers.
     */
    private fun JSONArray.parseBookmarks(seenIds: MutableSet<UUID>): List<ValidatedBookmark> = buildList {
        for (index in 0 until length()) {
            val bookmarkJson = getJSONObject(index)
            val id = bookmarkJson.requiredUuid("id")
            require(seenIds.add(id)) { "Doppelte Sprungmarken-ID im Sicherungspaket" }
            add(
                ValidatedBookmark(
                    id = id,
                    positionMs = bookmarkJson.requiredLong("positionMs", minimum = 0L),
                    title = bookmarkJson.optionalText("title", BackupValidationLimits.MAX_BOOKMARK_TITLE).orEmpty(),
                    note = bookmarkJson.optionalText("note", BackupValidationLimits.MAX_BOOKMARK_NOTE).orEmpty(),
                    createdAt = bookmarkJson.requiredLong("createdAt", minimum = 0L),
                    updatedAt = bookmarkJson.requiredLong("updatedAt", minimum = 0L),
                ),
            )
        }
    }

    // Hashes the metadata plus samples from the start, middle and end of the file.
    private fun partialFingerprint(file: File, size: Long, duration: Long, modifiedAt: Long?): String {
        // The digest starts with "size|duration|modifiedAt", with a missing modifiedAt written as
        // 0, so metadata changes alter the fingerprint even when the bytes do not.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("$size|$duration|${modifiedAt ?: 0L}".toByteArray())
        // Each sample is 64 KiB, that is 65,536 bytes.
        val sampleSize = 64 * 1_024
        file.inputStream().use { input ->
            val channel = input.channel
            // For size 1,000,000 the offsets are 0, 467,232 and 934,464; below 64 KiB all three
            // become 0 and distinct leaves a single read.
            listOf(
                0L,
                (size / 2 - sampleSize / 2).coerceAtLeast(0L),
                (size - sampleSize).coerceAtLeast(0L),
            ).distinct().forEach { offset ->
                channel.position(offset)
                // The stream reads from where the channel was positioned; one read may return
                // fewer bytes than the buffer, and only count bytes are hashed.
                val buffer = ByteArray(sampleSize)
                val count = input.read(buffer)
                if (count > 0) {
                    digest.update(buffer, 0, count)
                }
            }
        }
        // Digests are hex-encoded in lowercase, the same form the manifest values are compared
        // against.
        return digest.digest().hex()
    }

    /**
     * Streams the whole file through the digest in DEFAULT_BUFFER_SIZE chunks until read returns
     * -1.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes the 64 characters
     * sha256Pattern expects.
     */
    private fun ByteArray.hex(): String = joinToString("") { byte -> "%02x".format(byte) }

    /**
     * optJSONArray yields null both for a missing key and for a value of another type, so both
     * report the same message.
     */
    private fun JSONObject.requiredArray(key: String): JSONArray = optJSONArray(key)
        ?: throw IllegalArgumentException("Pflichtfeld $key fehlt oder ist ungültig")

    private fun JSONObject.requiredObject(key: String): JSONObject = optJSONObject(key)
        ?: throw IllegalArgumentException("Pflichtfeld $key fehlt oder ist ungültig")

    /**
     * The value must be a JSON string that is not blank; numbers and other types are not
     * converted, and maxLength defaults to the generic limit.
     */
    private fun JSONObject.requiredString(key: String, maxLength: Int = BackupValidationLimits.MAX_GENERIC_STRING): String {
        val value = (opt(key) as? String)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Pflichtfeld $key fehlt oder ist ungültig")
        require(value.length <= maxLength) { "Feld $key ist zu lang" }
        return value
    }

    /**
     * Absent or JSON null gives null, but a present value that is blank or not a string throws.
     */
    private fun JSONObject.optionalString(key: String, maxLength: Int = BackupValidationLimits.MAX_GENERIC_STRING): String? {
        if (!has(key) || isNull(key)) return null
        val value = (opt(key) as? String)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Feld $key ist ungültig")
        require(value.length <= maxLength) { "Feld $key ist zu lang" }
        return value
    }

    /**
     * Like optionalString except that empty or blank strings are accepted as they are.
     */
    private fun JSONObject.optionalText(key: String, maxLength: Int): String? {
        if (!has(key) || isNull(key)) return null
        val value = opt(key) as? String
            ?: throw IllegalArgumentException("Feld $key ist ungültig")
        require(value.length <= maxLength) { "Feld $key ist zu lang" }
        return value
    }

    /**
     * Only the format is checked here; validate compares the value against the computed digest.
     */
    private fun JSONObject.requiredHash(key: String): String {
        val hash = requiredString(key)
        require(sha256Pattern.matches(hash)) {
            "Feld $key ist kein SHA-256-Hash"
        }
        return hash
    }

    /**
     * runCatching also catches a missing or blank field from requiredString, so every failure is
     * reported as "keine UUID" with the cause attached.
     */
    private fun JSONObject.requiredUuid(key: String): UUID {
        return runCatching { UUID.fromString(requiredString(key)) }
            .getOrElse {
                throw IllegalArgumentException("Feld $key ist keine UUID", it)
            }
    }

    private fun JSONObject.optionalUuid(key: String): UUID? {
        val value = optionalString(key) ?: return null
        return runCatching { UUID.fromString(value) }
            .getOrElse {
                throw IllegalArgumentException("Feld $key ist keine UUID", it)
            }
    }

    /**
     * A value must be a whole number within Int range: 2.5 becomes 2 through toLong, 2.0 differs
     * from 2.5, and the value is rejected.
     */
    private fun JSONObject.requiredInt(key: String): Int {
        val number = opt(key) as? Number
            ?: throw IllegalArgumentException("Pflichtfeld $key fehlt oder ist ungültig")
        val value = number.toLong()
        require(value in Int.MIN_VALUE..Int.MAX_VALUE && value.toDouble() == number.toDouble()) {
            "Feld $key ist ungültig"
        }
        return value.toInt()
    }

    /**
     * The same exactness check as requiredInt plus a lower bound; with minimum 0, -1 is rejected.
     */
    private fun JSONObject.requiredLong(key: String, minimum: Long): Long {
        val number = opt(key) as? Number
            ?: throw IllegalArgumentException("Pflichtfeld $key fehlt oder ist ungültig")
        val value = number.toLong()
        require(value >= minimum && value.toDouble() == number.toDouble()) {
            "Feld $key ist ungültig"
        }
        return value
    }

    /**
     * Absent or JSON null gives null; a present value must pass the same checks as requiredLong.
     */
    private fun JSONObject.optionalLong(key: String, minimum: Long): Long? {
        if (!has(key) || isNull(key)) return null
        val number = opt(key) as? Number
            ?: throw IllegalArgumentException("Feld $key ist ungültig")
        val value = number.toLong()
        require(value >= minimum && value.toDouble() == number.toDouble()) {
            "Feld $key ist ungültig"
        }
        return value
    }
}

/**
 * The size limit uses File.length before reading, and readText decodes the content as UTF-8.
 */
internal fun File.readLimitedText(maxBytes: Long): String {
    require(length() <= maxBytes) { "JSON-Datei ist zu groß" }
    return readText()
}
