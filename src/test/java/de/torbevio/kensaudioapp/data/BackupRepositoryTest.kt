/*
 * Tests the backup repository against the real app container and database. seedLibrary imports two
 * WAV files, puts the first into a folder, adds one bookmark to each and sets skip intervals.
 * writeBackup saves a zip through a document tree in the cache dir, and clearLibrary wipes the
 * tables and managed audio and resets the intervals. The tests combine these to check a restore
 * into an empty library, a restore per policy onto the library the backup came from, refusal of a
 * backup with altered audio bytes, and removal of leftovers from an interrupted restore.
 */
package de.torbevio.kensaudioapp.data

import android.net.Uri
import de.torbevio.kensaudioapp.app
import de.torbevio.kensaudioapp.releaseMediaSessions
import de.torbevio.kensaudioapp.writeWav
import de.torbevio.kensaudioapp.data.db.StorageMode
import de.torbevio.kensaudioapp.stubs.LocalDocumentsProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRepositoryTest {
    /**
     * Taken once when the test instance is built; app first waits for the start-up cleanup.
     */
    private val container = app.container
    private val audioDao = container.database.audioItemDao()
    private val bookmarkDao = container.database.bookmarkDao()
    private val folderDao = container.database.folderDao()

    @After
    fun tearDown() = releaseMediaSessions()

    @Before
    fun setUp() = LocalDocumentsProvider.install()

    @Test
    fun backupRestoresIntoEmptyLibrary() = runBlocking {
        seedLibrary()
        // Sorting by name and position makes the before-and-after comparisons independent of row
        // order.
        val items = audioDao.getAll().sortedBy { it.displayName }
        val bookmarks = bookmarkDao.getForAudioItems(items.map { it.id }).sortedBy { it.positionMs }
        val folders = folderDao.getAll()
        val zip = writeBackup()

        clearLibrary()
        val result = container.backupRepository.restore(LocalDocumentsProvider.documentUri(zip), RestorePolicy.USE_BACKUP)

        assertEquals(2, result.itemCount)
        val restored = audioDao.getAll().sortedBy { it.displayName }
        // fullHash is nulled on the restored rows before comparing, so the check passes only when
        // the seeded rows hold no fullHash while every other field matches.
        assertEquals(items, restored.map { it.copy(fullHash = null) })
        // Each restored managed file must be exactly as long as the fileSize recorded for it.
        restored.zip(items).forEach { (after, before) -> assertEquals(before.fileSize, audioFile(after.managedUri).length()) }
        assertEquals(bookmarks, bookmarkDao.getForAudioItems(items.map { it.id }).sortedBy { it.positionMs })
        assertEquals(folders, folderDao.getAll())
        // clearLibrary reset the intervals to 3, 10, 30, 60, so 5 and 15 can only come from the
        // backup.
        assertEquals(listOf(5, 15), container.settingsRepository.getSkipIntervals())
    }

    @Test
    fun restoreOntoSameLibraryFollowsPolicy() = runBlocking {
        // Expected item count, bookmark count and restored item count per policy; a local bookmark
        // is added after the backup, so the backup holds two of the three bookmarks.
        val expected = mapOf(
            RestorePolicy.KEEP_LOCAL to Triple(2, 3, 0),
            RestorePolicy.USE_BACKUP to Triple(2, 2, 2),
            RestorePolicy.MERGE to Triple(2, 5, 2),
            RestorePolicy.AS_COPY to Triple(4, 5, 2),
        )
        // Each policy starts from a fresh seed. KEEP_LOCAL keeps 2 items and 3 bookmarks (2 seeded
        // plus the local one) and restores 0 items. USE_BACKUP falls back to the backup's 2
        // bookmarks. MERGE ends with 3 local plus 2 from the backup, 5 in all. AS_COPY adds 2 more
        // items with their 2 bookmarks, giving 4 items and 5 bookmarks.
        expected.forEach { (policy, counts) ->
            clearLibrary()
            seedLibrary()
            val zip = writeBackup()
            // Added after the backup was written, at 300 ms on the first item, so the backup does
            // not hold it.
            container.bookmarkRepository.add(audioDao.getAll().first().id, 300, "Lokal", "")

            val result = container.backupRepository.restore(LocalDocumentsProvider.documentUri(zip), policy)

            val items = audioDao.getAll()
            assertEquals("$policy", counts, Triple(items.size, bookmarkDao.getForAudioItems(items.map { it.id }).size, result.itemCount))
            // Every item's file must be longer than the 44-byte WAV header, so sample data was
            // copied, including for new copies.
            items.forEach { assertTrue("$policy", audioFile(it.managedUri).length() > 44) }
        }
    }

    @Test
    fun damagedBackupIsRefused() = runBlocking {
        seedLibrary()
        val zip = writeBackup()
        val damaged = File(zip.parentFile, "beschaedigt.zip")
        // Copies the zip entry by entry. In entries whose name contains "/audio.", the byte at
        // offset 100 is changed; that offset lies past the 44-byte header, inside the samples. All
        // other entries stay unchanged.
        ZipInputStream(zip.inputStream()).use { input ->
            ZipOutputStream(damaged.outputStream()).use { output ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val bytes = input.readBytes()
                    if (entry.name.contains("/audio.")) bytes[100] = (bytes[100] + 1).toByte()
                    output.putNextEntry(ZipEntry(entry.name))
                    output.write(bytes)
                }
            }
        }
        clearLibrary()

        val failure = runCatching {
            container.backupRepository.restore(LocalDocumentsProvider.documentUri(damaged), RestorePolicy.USE_BACKUP)
        }.exceptionOrNull()

        // The restore must fail with the fingerprint-mismatch message and insert no items.
        assertEquals("Audio-Fingerabdruck stimmt nicht mit dem Manifest überein", failure?.message)
        assertTrue(audioDao.getAll().isEmpty())
    }

    @Test
    fun cleanupRemovesInterruptedRestoreLeftovers() = runBlocking {
        seedLibrary()
        val kept = audioDao.getAll().map { audioFile(it.managedUri) }
        // A leftover under cache/restore and an audio file that no item references stand in for an
        // interrupted restore.
        val leftover = File(app.cacheDir, "restore/abgebrochen/manifest.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        val stray = File(app.filesDir, "audio/verwaist.wav").apply { writeBytes(ByteArray(10)) }

        container.backupRepository.cleanupInterruptedRestores()

        assertFalse(leftover.exists())
        assertFalse(stray.exists())
        // The managed files of items that still exist must survive the cleanup.
        assertTrue(kept.all(File::isFile))
    }

    /** Two imported WAV files, one in a folder, each with a bookmark, and custom skip intervals. */
    private suspend fun seedLibrary() {
        val dir = File(app.cacheDir, "quelle").apply { mkdirs() }
        // Seeds 3 and 7 give the two files different samples.
        val uris = listOf(writeWav(File(dir, "Erste.wav"), seed = 3), writeWav(File(dir, "Zweite.wav"), seed = 7))
            .map(LocalDocumentsProvider::documentUri)
        val audio = container.audioRepository
        // The import callback is left empty.
        audio.import(audio.prepareImport(uris, StorageMode.IMPORTED), DuplicatePolicy.IMPORT_COPY) {}
        val items = audioDao.getAll().sortedBy { it.displayName }
        // After sorting, items[0] is Erste.wav, so that file goes into the folder.
        val folder = container.folderRepository.create("Hörbücher")
        container.folderRepository.assign(items[0].id, folder.id)
        container.bookmarkRepository.add(items[0].id, 100, "Anfang", "Notiz")
        container.bookmarkRepository.add(items[1].id, 200, "Mitte", "")
        container.settingsRepository.setSkipIntervals(listOf(5, 15))
    }

    private suspend fun writeBackup(): File {
        // The target is emptied first, so the only zip in it is the one this backup writes.
        val target = File(app.cacheDir, "ziel").apply { deleteRecursively(); mkdirs() }
        val result = container.backupRepository.writeBackup(audioDao.getAll().map { it.id }, LocalDocumentsProvider.treeUri(target))
        assertEquals(2, result.itemCount)
        return File(target, result.fileName)
    }

    private suspend fun clearLibrary() {
        // Run on Dispatchers.IO because Room refuses clearAllTables on the main thread.
        withContext(Dispatchers.IO) { container.database.clearAllTables() }
        File(app.filesDir, "audio").deleteRecursively()
        container.settingsRepository.setSkipIntervals(listOf(3, 10, 30, 60))
    }

    /**
     * Managed URIs are file URIs, so their path is the file on disk.
     */
    private fun audioFile(managedUri: String?) = File(Uri.parse(managedUri).path!!)
}
