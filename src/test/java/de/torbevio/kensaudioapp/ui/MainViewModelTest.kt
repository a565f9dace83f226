/*
 * Robolectric tests that drive MainViewModel against the app container's real database and player,
 * with LocalDocumentsProvider serving local files as picked documents and trees. setUp creates a
 * fresh model and starts a collector that gathers its message texts. Each test then seeds rows
 * through the DAO or the repository, calls model actions and polls the state flows with waitUntil,
 * because the results arrive asynchronously. The German user messages are compared verbatim, so
 * any change to their wording in the view model must be mirrored here.
 */
package de.torbevio.kensaudioapp.ui

import androidx.lifecycle.viewModelScope
import de.torbevio.kensaudioapp.app
import de.torbevio.kensaudioapp.releaseMediaSessions
import de.torbevio.kensaudioapp.runningPlaybackService
import de.torbevio.kensaudioapp.data.DuplicatePolicy
import de.torbevio.kensaudioapp.data.ImportPreview
import de.torbevio.kensaudioapp.data.prepareImport
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.data.db.SourceState
import de.torbevio.kensaudioapp.data.db.StorageMode
import de.torbevio.kensaudioapp.media.PlaybackService
import de.torbevio.kensaudioapp.stubs.LocalDocumentsProvider
import de.torbevio.kensaudioapp.waitUntil
import de.torbevio.kensaudioapp.writeWav
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private lateinit var model: MainViewModel
    /**
     * Texts of UiEvent.Message in arrival order, never cleared automatically; tests either count
     * them or take them out with removeAt before waiting for the next one.
     */
    private val messages = mutableListOf<String>()
    private val dao get() = app.container.database.audioItemDao()

    /**
     * Runs after every test, also a failing one, so media sessions from one test are released
     * before the next.
     */
    @After
    fun tearDown() = releaseMediaSessions()

    @Before
    fun setUp() {
        // Installed before the model is built, so every document or tree URI the tests create
        // resolves through the local provider.
        LocalDocumentsProvider.install()
        model = MainViewModel.Factory(app.container).create(MainViewModel::class.java)
        // Started before any test action and kept for the model's lifetime; other UiEvent kinds
        // are ignored.
        model.viewModelScope.launch { model.events.collect { if (it is UiEvent.Message) messages += it.text } }
    }

    /**
     * Inserts a LINKED row straight through the DAO. Without a source file its sourceUri names a
     * path that does not exist, which the playback test uses as an unavailable source; fingerprint
     * = name keeps the rows distinct.
     */
    private fun item(name: String, importedAt: Long, durationMs: Long, lastPlayedAt: Long?, source: File? = null) =
        AudioItemEntity(
            id = UUID.randomUUID(), sourceUri = source?.toURI()?.toString() ?: "file:///fehlt/$name",
            managedUri = null, storageMode = StorageMode.LINKED, displayName = name, mimeType = "audio/wav",
            fileSize = 1, durationMs = durationMs, modifiedAt = null, fingerprint = name, fullHash = null,
            importedAt = importedAt, lastPlayedAt = lastPlayedAt, lastPlayedPositionMs = 0,
            sourceState = SourceState.AVAILABLE,
        ).also { runBlocking { dao.insert(it) } }

    /**
     * Reads only the current value, so callers wrap it in waitUntil.
     */
    private fun names() = model.audioItems.value.map { it.displayName }

    @Test
    fun searchAndEachSortOrderTheLibraryAndTheFirstItemIsSelected() {
        val first = item("A eins", importedAt = 1, durationMs = 30, lastPlayedAt = 5)
        item("b zwei", importedAt = 3, durationMs = 10, lastPlayedAt = null)
        item("c drei", importedAt = 2, durationMs = 20, lastPlayedAt = 9)
        waitUntil { names().size == 3 }
        // Default order here is alphabetical by display name.
        assertEquals(listOf("A eins", "b zwei", "c drei"), names())
        waitUntil { model.selectedId.value == first.id }
        // Traced from the seeded values: import date newest first (3, 2, 1), duration longest
        // first (30, 20, 10), last played most recent first (9, 5), with the never-played item
        // last.
        val expected = mapOf(
            LibrarySort.IMPORT_DATE to listOf("b zwei", "c drei", "A eins"),
            LibrarySort.DURATION to listOf("A eins", "c drei", "b zwei"),
            LibrarySort.LAST_PLAYED to listOf("c drei", "A eins", "b zwei"),
        )
        expected.forEach { (sort, order) ->
            model.setSort(sort)
            waitUntil { names() == order }
        }
        // Surrounding spaces are trimmed and the case is ignored: "ns" occurs only in "A eins".
        model.setSearch("  NS ")
        waitUntil { names() == listOf("A eins") }
    }

    @Test
    fun confirmImportSkipsOrCopiesDuplicatesWithASummary() {
        val uri = LocalDocumentsProvider.documentUri(writeWav(File(app.cacheDir, "quelle/a.wav")))
        fun importOnce(policy: DuplicatePolicy, duplicates: Int) {
            // The same URI twice in one list yields one candidate, so duplicateCount counts
            // matches against the library only: 0 on the first run, 1 afterwards.
            model.prepareFiles(listOf(uri, uri), StorageMode.IMPORTED)
            waitUntil { model.importState.value is ImportUiState.Preview }
            val preview = (model.importState.value as ImportUiState.Preview).value
            assertEquals(1, preview.candidates.size)
            assertEquals(duplicates, preview.duplicateCount)
            model.confirmImport(policy)
            waitUntil { model.importState.value == ImportUiState.Idle && messages.isNotEmpty() }
        }
        importOnce(DuplicatePolicy.SKIP, duplicates = 0)
        importOnce(DuplicatePolicy.SKIP, duplicates = 1)
        importOnce(DuplicatePolicy.IMPORT_COPY, duplicates = 1)
        // The three runs give (1 imported, 0 skipped), then SKIP on the duplicate gives (0, 1),
        // then IMPORT_COPY takes it again as (1, 0).
        assertEquals(
            listOf(1, 0, 1).zip(listOf(0, 1, 0)) { imported, skipped ->
                "Import abgeschlossen: $imported übernommen, $skipped übersprungen, 0 fehlgeschlagen."
            },
            messages,
        )
        // Two rows result: the first import and the copy.
        assertEquals(2, runBlocking { dao.getAll() }.size)
    }

    @Test
    fun importLargerThanFreeSpaceIsRefusedAndCancelReturnsToIdle() {
        // A preview whose size figures (120 against 100) make the import larger than the free
        // space, set directly without preparing files.
        val preview = ImportUiState.Preview(ImportPreview(emptyList(), StorageMode.IMPORTED, 120, 100))
        model._importState.value = preview
        model.confirmImport(DuplicatePolicy.SKIP)
        waitUntil { messages.isNotEmpty() }
        assertEquals(listOf("Nicht genügend freier Speicher für diesen Import."), messages)
        // A refused import leaves the preview in place so the user can cancel or retry.
        assertEquals(preview, model.importState.value)
        // Checked without waiting, so cancelImport resets the state synchronously.
        model.cancelImport()
        assertEquals(ImportUiState.Idle, model.importState.value)

        // A newer preparation cancels the older one, which neither resets the state nor reports.
        val wav = LocalDocumentsProvider.documentUri(writeWav(File(app.cacheDir, "neu.wav")))
        model.prepareFiles(listOf(wav), StorageMode.LINKED)
        model.prepareFiles(listOf(wav), StorageMode.LINKED)
        waitUntil { model.importState.value is ImportUiState.Preview }
        // Waits 300 ms more after the preview, so a late reset or message from the cancelled first
        // preparation would show up; the single message is still the earlier refusal.
        val settled = System.currentTimeMillis() + 300
        waitUntil { System.currentTimeMillis() > settled }
        assertTrue(model.importState.value is ImportUiState.Preview)
        assertEquals(1, messages.size)
    }

    @Test
    fun playbackStopsWhenThePlayingItemLeavesTheLibrary() {
        val missing = item("weg", importedAt = 1, durationMs = 0, lastPlayedAt = null)
        val playing = item("da", 2, 2_000, null, writeWav(File(app.cacheDir, "da.wav")))
        // The player must be connected before play is called.
        waitUntil { model.player.value.connected }
        model.play(missing)
        waitUntil { messages.isNotEmpty() }
        // Removed so that the next wait needs a new message.
        assertEquals("Quelle nicht verfügbar. Bitte die Datei neu zuordnen.", messages.removeAt(0))
        model.play(playing)
        waitUntil { model.player.value.mediaId == playing.id.toString() }
        // The row is deleted through the DAO, not the model, so the stop must come from the model
        // observing the library.
        runBlocking { dao.deleteById(playing.id) }
        waitUntil { messages.isNotEmpty() }
        assertTrue(messages[0].startsWith("Die laufende Wiedergabe wurde gestoppt"))
        assertEquals(null, model.player.value.mediaId)
    }

    @Test
    fun hardExitSavesThePositionAndStopsPlaybackAndService() {
        val playing = item("da", 2, 2_000, null, writeWav(File(app.cacheDir, "da.wav")))
        waitUntil { model.player.value.connected }
        model.play(playing)
        // Waits for a non-zero position so there is a position to save.
        waitUntil { model.player.value.positionMs > 0 }
        model.hardExit()
        val service = runningPlaybackService()
        // hardExit only starts the service with ACTION_HARD_EXIT, and Robolectric does not deliver
        // it. The test pops started intents until that action appears (first throws if none does)
        // and calls onStartCommand itself.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.action == PlaybackService.ACTION_HARD_EXIT }
        service.onStartCommand(intent, 0, 1)
        waitUntil { model.player.value.mediaId == null }
        val saved = runBlocking { dao.getById(playing.id) }!!
        assertTrue(saved.lastPlayedAt != null && saved.lastPlayedPositionMs > 0)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * IMPORT_COPY adds a row even for a duplicate, and the progress callback is ignored; single
     * fails unless exactly one row has the file's name.
     */
    private fun importedItem(file: File, mode: StorageMode = StorageMode.LINKED): AudioItemEntity = runBlocking {
        val audio = app.container.audioRepository
        audio.import(audio.prepareImport(listOf(LocalDocumentsProvider.documentUri(file)), mode), DuplicatePolicy.IMPORT_COPY) {}
        dao.getAll().single { it.displayName == file.name }
    }

    @Test
    fun relinkAsksBeforeAnAmbiguousMatchAndRefusesAnotherFile() {
        // Same file name as the original but a different seed: the "similar" file that counts as
        // an ambiguous match.
        val item = importedItem(writeWav(File(app.cacheDir, "alt/a.wav"), seed = 1))
        val similar = LocalDocumentsProvider.documentUri(writeWav(File(app.cacheDir, "neu/a.wav"), seed = 2))
        // One second long, so size and duration differ from the original and the relink is refused
        // outright.
        model.relink(item, LocalDocumentsProvider.documentUri(writeWav(File(app.cacheDir, "neu/b.wav"), seconds = 1)))
        waitUntil { messages.isNotEmpty() }
        assertEquals("Die ausgewählte Datei passt nicht zu Größe und Dauer der ursprünglichen Datei", messages.removeAt(0))
        model.relink(item, similar)
        waitUntil { model.ambiguousRelink.value != null }
        model.dismissAmbiguousRelink()
        // A dismissal is not remembered: relinking again asks again.
        model.relink(item, similar)
        waitUntil { model.ambiguousRelink.value != null }
        model.confirmAmbiguousRelink()
        waitUntil { messages.isNotEmpty() }
        assertEquals("Datei wurde nach Bestätigung neu zugeordnet.", messages[0])
        assertEquals(similar.toString(), runBlocking { dao.getById(item.id) }!!.sourceUri)
    }

    @Test
    fun foldersAreCreatedRenamedAssignedAndDeleted() {
        val item = item("a", 1, 1, null)
        // Keeps a subscriber on folders so that folders.value follows the database during the
        // test.
        model.viewModelScope.launch { model.folders.collect {} }
        // The name is trimmed to "Hörbücher", and the later "hörbücher" is rejected, so the
        // duplicate check ignores case.
        model.createFolder(" Hörbücher ")
        waitUntil { model.folders.value.isNotEmpty() }
        model.createFolder("hörbücher")
        waitUntil { messages.size == 2 }
        assertEquals(listOf("Ordner „Hörbücher“ wurde angelegt.", "Ein Ordner mit diesem Namen existiert bereits."), messages)
        val folder = model.folders.value.single()
        // Rename and assignment are issued back to back; the following wait checks both results
        // together.
        model.renameFolder(folder, "Kurse")
        model.assignFolder(item, folder.id)
        waitUntil { model.folders.value.single().name == "Kurse" && runBlocking { dao.getById(item.id) }!!.folderId == folder.id }
        model.deleteFolder(model.folders.value.single())
        waitUntil { model.folders.value.isEmpty() }
        // Deleting the folder keeps the item and only clears its folderId.
        assertEquals(null, runBlocking { dao.getById(item.id) }!!.folderId)
    }

    @Test
    fun folderImportFindsAudioBelowTheTreeAndTheAudioIsExported() {
        // A tree holding only a picture gives no preview: the state stays Idle and a message is
        // shown instead.
        val empty = File(app.cacheDir, "bilder")
        File(empty, "foto.jpg").apply { parentFile!!.mkdirs() }.writeText("x")
        model.prepareFolder(LocalDocumentsProvider.treeUri(empty), StorageMode.IMPORTED)
        waitUntil { messages.isNotEmpty() }
        assertEquals(ImportUiState.Idle, model.importState.value)
        assertEquals("Keine unterstützten Audiodateien gefunden.", messages[0])

        val tree = File(app.cacheDir, "baum")
        writeWav(File(tree, "a.wav"))
        // Found one level down; notiz.txt beside it is skipped, and seed = 1 makes its content
        // differ from a.wav.
        writeWav(File(tree, "unten/b.wav"), seed = 1)
        File(tree, "unten/notiz.txt").writeText("x")
        model.prepareFolder(LocalDocumentsProvider.treeUri(tree), StorageMode.IMPORTED)
        waitUntil { model.importState.value is ImportUiState.Preview }
        val preview = (model.importState.value as ImportUiState.Preview).value
        // Sorted because the listing order is not part of the contract.
        assertEquals(listOf("a.wav", "b.wav"), preview.candidates.map { it.displayName }.sorted())

        // Imported as IMPORTED, so the item has a managed copy to export.
        val item = importedItem(writeWav(File(app.cacheDir, "c.wav"), seed = 3), StorageMode.IMPORTED)
        model.viewModelScope.launch { model.selectedItem.collect {} }
        model.select(item)
        waitUntil { model.selectedItem.value?.id == item.id }
        val target = File(app.cacheDir, "ziel").apply { mkdirs() }
        model.exportCurrentAudio(LocalDocumentsProvider.treeUri(target))
        // The first message is still the one about the empty tree, so the export message is the
        // second.
        waitUntil { messages.size == 2 }
        assertEquals("1 Audiodatei exportiert.", messages[1])
        assertTrue(File(target, "c.wav").readBytes().contentEquals(File(app.cacheDir, "c.wav").readBytes()))
    }
}
