/*
 * Unpacks a backup ZIP stream into a root directory under limits on entry count, per-entry size,
 * total size and a free-space reserve. Each entry name must fit a fixed layout, must resolve
 * canonically under the root and must not repeat. The root is returned only if manifest.json was
 * extracted. On any failure the root is deleted before rethrowing.
 */
package de.torbevio.kensaudioapp.data

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

object BackupArchive {
    /**
     * The configured limit is capped by free space minus the reserve, floored at zero. For
     * example, a limit of 500, usable 300 and reserve 100 give 200, and usable 80 gives 0.
     */
    fun effectiveTotalLimit(configuredLimit: Long, usableBytes: Long, reserveBytes: Long): Long =
        minOf(configuredLimit, (usableBytes - reserveBytes).coerceAtLeast(0))

    fun extract(
        input: InputStream,
        root: File,
        limits: BackupArchiveLimits = BackupArchiveLimits.DEFAULT,
    ): File = try {
        // mkdirs returns false for an existing directory, so isDirectory still accepts a root that
        // is already there.
        check(root.mkdirs() || root.isDirectory) { "Temporärer Sicherungsordner kann nicht angelegt werden" }
        // The trailing separator stops the prefix test from accepting a sibling such as "restore2"
        // for a root named "restore".
        val rootPath = root.canonicalPath + File.separator
        // Keep at least the configured reserve or a tenth of the currently free space.
        val minimumFreeSpaceBytes = maxOf(limits.minimumFreeSpaceBytes, root.usableSpace / 10)
        val effectiveTotalLimit =
            effectiveTotalLimit(limits.maxTotalBytes, root.usableSpace, minimumFreeSpaceBytes)
        // Zero means no byte fits above the reserve, so extraction fails before anything is read.
        require(effectiveTotalLimit > 0) {
            "Nicht genügend freier Speicher für die Wiederherstellung"
        }
        val seenPaths = linkedSetOf<String>()
        var entryCount = 0
        var totalBytes = 0L
        ZipInputStream(input.buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                entryCount += 1
                require(entryCount <= limits.maxEntries) { "Sicherungspaket enthält zu viele Einträge" }
                require(isExpectedPath(entry.name, entry.isDirectory)) {
                    "Unerwarteter Pfad im Sicherungspaket"
                }
                val target = File(root, entry.name)
                val canonical = target.canonicalPath
                require(canonical.startsWith(rootPath)) { "Ungültiger Pfad im Sicherungspaket" }
                // Paths are compared canonically, so "items/<uuid>" and "items/<uuid>/" count as
                // the same path and the second is rejected.
                require(seenPaths.add(canonical)) { "Doppelter Pfad im Sicherungspaket" }
                if (entry.isDirectory) {
                    check(target.mkdirs() || target.isDirectory) { "Sicherungsordner kann nicht entpackt werden" }
                } else {
                    // Parents are created on demand because a file entry may come without its own
                    // directory entry.
                    target.parentFile?.let { parent ->
                        check(parent.mkdirs() || parent.isDirectory) {
                            "Sicherungsordner kann nicht entpackt werden"
                        }
                    } ?: error("Sicherungsordner kann nicht entpackt werden")
                    // The manifest and bookmark files get the smaller of the general limit and
                    // their own, while audio files get only the general per-entry limit.
                    val entryLimit = when {
                        entry.name == "manifest.json" -> limits.maxEntryBytes.coerceAtMost(limits.maxManifestBytes)
                        BOOKMARK_FILE_REGEX.matches(entry.name) -> {
                            limits.maxEntryBytes.coerceAtMost(limits.maxBookmarksBytes)
                        }
                        else -> limits.maxEntryBytes
                    }
                    target.outputStream().buffered().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var entryBytes = 0L
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            val bytesRead = read.toLong()
                            entryBytes += bytesRead
                            totalBytes += bytesRead
                            // Limits are checked before each chunk is written, so the chunk that
                            // crosses a limit never reaches disk.
                            require(entryBytes <= entryLimit) { "Eintrag im Sicherungspaket ist zu groß" }
                            require(totalBytes <= effectiveTotalLimit) {
                                "Sicherungspaket ist für den verfügbaren Speicher zu groß"
                            }
                            // Free space is re-read for every chunk, so other writes to the same
                            // volume also count against the reserve.
                            require(root.usableSpace - bytesRead >= minimumFreeSpaceBytes) {
                                "Speicherreserve für die Wiederherstellung ist unterschritten"
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                zip.closeEntry()
            }
        }
        // Only the manifest is required, so an archive without items still passes.
        require(File(root, "manifest.json").isFile) { "Manifest fehlt im Sicherungspaket" }
        root
    } catch (cause: Throwable) {
        // This catches every Throwable, including cancellation and the require/check failures
        // above.
        root.deleteRecursively()
        throw cause
    }

    // Only the manifest, item directories and their audio and bookmark files are accepted.
    private fun isExpectedPath(name: String, directory: Boolean): Boolean = !name.startsWith('/') &&
        '\\' !in name && ".." !in name.split('/') && if (directory) {
        name == "items/" || ITEM_DIRECTORY_REGEX.matches(name)
    } else {
        name == "manifest.json" || AUDIO_FILE_REGEX.matches(name) ||
            BOOKMARK_FILE_REGEX.matches(name)
    }

    /**
     * This accepts any 36 hex digits or hyphens, in any order.
     */
    private const val UUID_PATTERN = "[0-9a-fA-F-]{36}"
    private val ITEM_DIRECTORY_REGEX = Regex("""items/$UUID_PATTERN/?""")
    /**
     * Audio files may have any alphanumeric extension of one to ten characters.
     */
    private val AUDIO_FILE_REGEX = Regex("""items/$UUID_PATTERN/audio\.[A-Za-z0-9]{1,10}""")
    private val BOOKMARK_FILE_REGEX = Regex("""items/$UUID_PATTERN/bookmarks\.json""")
}
