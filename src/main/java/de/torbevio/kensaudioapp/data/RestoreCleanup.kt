/*
 * Clears leftovers after a restore. The restore cache is deleted outright, then direct files of
 * the private audio directory that no canonical file URI matches are removed.
 */
package de.torbevio.kensaudioapp.data

import java.io.File
import java.net.URI

object RestoreCleanup {
    // Removes the restore cache and every private audio file that no referenced file URI points to.
    fun cleanup(
        restoreCacheDir: File,
        privateAudioDir: File,
        referencedManagedUris: Set<String>,
    ) {
        restoreCacheDir.deleteRecursively()
        if (!privateAudioDir.isDirectory) return
        val privateRoot = privateAudioDir.canonicalFile
        val referencedFiles = referencedManagedUris.mapNotNull { value ->
            runCatching {
                val uri = URI(value)
                // Unparseable URIs, non-file URIs and files not directly in the directory are
                // ignored, so they protect nothing. Subdirectories are never deleted.
                if (!uri.scheme.equals("file", ignoreCase = true)) return@runCatching null
                val file = File(uri).canonicalFile
                file.takeIf { it.parentFile == privateRoot }
            }.getOrNull()
        }.toSet()

        privateAudioDir.listFiles()
            .orEmpty()
            .filter(File::isFile)
            .filter { file -> file.canonicalFile !in referencedFiles }
            .forEach(File::delete)
    }
}
