/*
 * Tests the data layer through the app container. It checks that a hand-built version 1 database
 * is migrated and that imports copy or link files and record a completed batch. It also checks
 * that deleting from the library removes only the app's own copies and that reports in each
 * ReportFormat carry the bookmarks. importWavs writes one WAV per requested storage mode and
 * imports each in its own batch with DuplicatePolicy.SKIP. It returns all items sorted by display
 * name, so datei0 comes first. Set-up installs the local documents provider and clears
 * FileProvider's cache, and teardown releases leftover media sessions.
 */
package de.torbevio.kensaudioapp.data

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import de.torbevio.kensaudioapp.AppContainer
import de.torbevio.kensaudioapp.app
import de.torbevio.kensaudioapp.clearFileProviderCache
import de.torbevio.kensaudioapp.releaseMediaSessions
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.data.db.SourceState
import de.torbevio.kensaudioapp.data.db.StorageMode
import de.torbevio.kensaudioapp.stubs.LocalDocumentsProvider
import de.torbevio.kensaudioapp.writeWav
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val container get() = app.container
    private val audio get() = container.audioRepository

    @After
    fun tearDown() = releaseMediaSessions()

    @Before
    fun setUp() {
        LocalDocumentsProvider.install()
        clearFileProviderCache()
    }

    /**
     * File index i gets seed i, so the files differ. Each file goes through its own prepareImport
     * and import, which gives one batch per file.
     */
    private fun importWavs(vararg modes: StorageMode): List<AudioItemEntity> = runBlocking {
        modes.forEachIndexed { index, mode ->
            val file = writeWav(File(app.cacheDir, "quelle/datei$index.wav"), seed = index)
            val preview = audio.prepareImport(listOf(LocalDocumentsProvider.documentUri(file)), mode)
            audio.import(preview, DuplicatePolicy.SKIP) {}
        }
        container.database.audioItemDao().getAll().sortedBy { it.displayName }
    }

    @Test
    fun versionOneDatabaseIsMigratedWithItsRows() = runBlocking {
        // The container's database is closed so its file can be replaced underneath it.
        container.database.close()
        val path = app.getDatabasePath("kens_audio.db")
        // Deletes every file in the database directory, including any journal files, so the new
        // file starts empty.
        path.parentFile!!.listFiles()!!.forEach { it.delete() }
        // Builds the version 1 schema by hand and adds one LINKED row that must survive the
        // migration.
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE `folders` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `audio_items` (`id` TEXT NOT NULL, `folderId` TEXT, `sourceUri` TEXT, `managedUri` TEXT, `storageMode` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `modifiedAt` INTEGER, `fingerprint` TEXT NOT NULL, `fullHash` TEXT, `importedAt` INTEGER NOT NULL, `lastPlayedAt` INTEGER, `lastPlayedPositionMs` INTEGER NOT NULL, `sourceState` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`folderId`) REFERENCES `folders`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
            db.execSQL("CREATE INDEX `index_audio_items_folderId` ON `audio_items` (`folderId`)")
            db.execSQL("CREATE INDEX `index_audio_items_fingerprint` ON `audio_items` (`fingerprint`)")
            db.execSQL("CREATE INDEX `index_audio_items_lastPlayedAt` ON `audio_items` (`lastPlayedAt`)")
            db.execSQL("CREATE TABLE `bookmarks` (`id` TEXT NOT NULL, `audioItemId` TEXT NOT NULL, `positionMs` INTEGER NOT NULL, `title` TEXT NOT NULL, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`audioItemId`) REFERENCES `audio_items`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_bookmarks_audioItemId` ON `bookmarks` (`audioItemId`)")
            db.execSQL("INSERT INTO audio_items VALUES ('${UUID.randomUUID()}', NULL, 'content://x', NULL, 'LINKED', 'Alt.mp3', 'audio/mpeg', 5, 6, NULL, 'f', NULL, 7, NULL, 0, 'AVAILABLE')")
            // Marking the file as version 1 makes Room treat it as outdated on the next open, and
            // the test then expects version 2.
            db.version = 1
        }
        // A new AppContainer opens the replaced file, which runs the migration.
        val migrated = AppContainer(app)
        assertEquals(listOf("Alt.mp3"), migrated.database.audioItemDao().getAll().map { it.displayName })
        assertEquals(2, migrated.database.openHelper.readableDatabase.version)
        // A lookup through importDao returns null for an unknown id, rather than failing on a
        // missing table, once the migration has run.
        assertNull(migrated.database.importDao().get(UUID.randomUUID()))
        migrated.database.close()
    }

    @Test
    fun importCopiesOrLinksAndCompletesTheBatch() {
        val (copy, link) = importWavs(StorageMode.IMPORTED, StorageMode.LINKED)
        assertEquals(StorageMode.IMPORTED, copy.storageMode)
        // 32_044 bytes is the 44-byte header plus 8,000 samples/s × 2 bytes × 2 s = 32,000 data
        // bytes.
        assertEquals(32_044L, copy.fileSize)
        assertEquals("audio/wav", copy.mimeType)
        assertEquals(SourceState.AVAILABLE, copy.sourceState)
        assertTrue(copy.importedAt > 0 && copy.lastPlayedAt == null && copy.lastPlayedPositionMs == 0L)
        val copied = File(Uri.parse(copy.managedUri).path!!)
        // The copy lands directly in filesDir/audio.
        assertEquals(File(app.filesDir, "audio"), copied.parentFile)
        assertEquals(32_044L, copied.length())
        // A linked item has no managed copy.
        assertNull(link.managedUri)
        assertEquals(StorageMode.LINKED, link.storageMode)
        container.database.query("SELECT state, totalCount, completedCount FROM import_batches", null).use {
            // Every batch row must be COMPLETED with total and completed count 1, because each
            // file was imported in its own batch.
            while (it.moveToNext()) assertEquals(listOf("COMPLETED", "1", "1"), (0..2).map(it::getString))
        }
    }

    @Test
    fun deleteFromLibraryRemovesOwnCopyButRefusesFilesOutsideTheAudioFolder() = runBlocking {
        val (copy, link) = importWavs(StorageMode.IMPORTED, StorageMode.LINKED)
        val outside = writeWav(File(app.cacheDir, "fremd.wav"))
        // Same as the copied item but with a new id and a managedUri pointing into the cache dir,
        // outside the audio folder.
        val foreign = copy.copy(id = UUID.randomUUID(), managedUri = Uri.fromFile(outside).toString())
        container.database.audioItemDao().insert(foreign)
        // Deletion must be refused with this message, leaving both the foreign file and its row in
        // place.
        val error = runCatching { audio.deleteFromLibrary(foreign) }.exceptionOrNull()
        assertEquals("Die interne Audiodatei liegt außerhalb des App-Speichers.", error?.message)
        assertTrue(outside.exists())
        assertNotNull(audio.getAudioItem(foreign.id))

        audio.deleteFromLibrary(copy)
        audio.deleteFromLibrary(link)
        // The app's own copy is deleted, while the linked source file datei1.wav is kept.
        assertTrue(!File(Uri.parse(copy.managedUri).path!!).exists())
        assertTrue(File(app.cacheDir, "quelle/datei1.wav").exists())
        // Only the foreign row, whose deletion was refused, remains.
        assertEquals(listOf(foreign.id), container.database.audioItemDao().getAll().map { it.id })
    }

    @Test
    fun reportsHoldTheItemsBookmarksInEachFormat() = runBlocking {
        val (item) = importWavs(StorageMode.IMPORTED)
        // 65,000 ms is shown as 01:05. The padded title with a semicolon and quotes tests trimming
        // and escaping. The second bookmark at 5,000 ms has an empty title, which the TXT report
        // shows as "Ohne Titel".
        container.bookmarkRepository.add(item.id, 65_000, " Kapitel; \"eins\" ", "Notiz")
        container.bookmarkRepository.add(item.id, 5_000, "", "")
        // One report per format, each read back fully as bytes through its content URI.
        val texts = ReportFormat.entries.associateWith { format ->
            val report = container.reportRepository.create(listOf(item.id), format)
            assertEquals(format.mimeType, report.mimeType)
            assertTrue(report.displayName.endsWith(".${format.extension}"))
            app.contentResolver.openInputStream(report.uri)!!.use { it.readBytes() }
        }
        val txt = String(texts.getValue(ReportFormat.TXT))
        // In TXT, the file name is followed by a line of ten dashes, then "mm:ss", two spaces and
        // the trimmed title, with the note on the next line indented by two spaces.
        assertTrue(txt, txt.contains("datei0.wav\n----------\n") && txt.contains("01:05  Kapitel; \"eins\"\n  Notiz"))
        assertTrue(txt, txt.contains("00:05  Ohne Titel"))
        val csv = String(texts.getValue(ReportFormat.CSV)).lines()
        assertEquals("Dateiname;Zeitstempel;Titel;Anmerkung", csv[0])
        // The CSV uses semicolons as separators, quotes every field and doubles inner quotes, so
        // the title's semicolon stays inside its field.
        assertTrue(csv.toString(), "\"datei0.wav\";\"01:05\";\"Kapitel; \"\"eins\"\"\";\"Notiz\"" in csv)
        // The PDF is checked only for its header and a page count of one.
        assertTrue(String(texts.getValue(ReportFormat.PDF)).run { startsWith("%PDF-") && contains("/Count 1") })
    }
}
