/*
 * Drives the app end to end through MainActivity under Robolectric, clicking Compose nodes found
 * by their German labels and polling with waitUntil until the expected text appears. Document
 * pickers are answered by handing a result intent to the shadow activity. Before each test the
 * local documents provider is installed and FileProvider's static root cache is cleared. After
 * each test, leftover media sessions are released so the next test's playback service can start.
 * importWavs writes WAV files, passes them to the import picker as ClipData and confirms the
 * preview, so any test that needs a library calls it first.
 */
package de.torbevio.kensaudioapp

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import de.torbevio.kensaudioapp.stubs.LocalDocumentsProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each screen job once through MainActivity, with the system pickers answered as the system
 * would, through the local documents provider.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen keeps the lists' items composed; a width above 320dp would hang dialogs with
// text fields under Robolectric (robolectric/robolectric#8460).
@Config(qualifiers = "h891dp")
class MainScreenTest {
    /**
     * Launches MainActivity for each test and gives access to both its Compose tree and the
     * activity.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through app on each use, which first waits for the application's start-up cleanup to
     * finish.
     */
    private val container get() = app.container

    @Before
    fun setUp() {
        LocalDocumentsProvider.install()
        // Without this, FileProvider would reuse roots cached by an earlier test in this JVM,
        // which point into that test's cache dir.
        clearFileProviderCache()
    }

    @After
    fun tearDown() = releaseMediaSessions()

    @Test
    fun launchShowsTheThreeTabs() {
        // The labels checked follow AppTab.entries, so the count comes from the enum, not a fixed
        // three.
        AppTab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
    }

    @Test
    fun importsTwoFilesThroughThePicker() {
        // Each file gets its index as seed, so the two files have different samples and the
        // preview counts no duplicates.
        importWavs("eins.wav", "zwei.wav")
        rule.onNodeWithText("eins.wav").assertExists()
        rule.onNodeWithText("zwei.wav").assertExists()
    }

    @Test
    fun selectedItemPlaysAndItsPositionAdvances() {
        importWavs("lang.wav", seconds = 20)
        // Playback is requested only after the player connection reports connected.
        waitUntil { container.playerConnection.snapshot.value.connected }
        rule.onNodeWithText("Abspielen").performClick()
        rule.onNodeWithText("Player").performClick()
        // Robolectric's AudioTrack plays as fast as it is written, so the position races ahead.
        waitUntil { container.playerConnection.snapshot.value.positionMs > 0 }
        // With a 20-second file, the test passes only once no node shows 00:00 any more and one
        // shows 00:20.
        waitUntil { !has("00:00") && has("00:20") }
    }

    @Test
    fun bookmarkIsAddedEditedAndDeleted() {
        importWavs("marken.wav")
        rule.onNodeWithText("Player").performClick()
        rule.onNodeWithText("Noch keine Sprungmarken.").assertExists()
        rule.onNodeWithText("Hinzufügen").performClick()
        rule.onNodeWithText("Bezeichnung").performTextReplacement("Kapitel 1")
        rule.onNodeWithText("Speichern").performClick()
        waitUntil { has("Kapitel 1") }

        // The import's snackbar still covers the bottom row, so its buttons are clicked directly.
        rule.onNodeWithText("Bearbeiten").performSemanticsAction(SemanticsActions.OnClick)
        // "1:75" has 75 seconds, so saving must show an error containing "Ungültige Position" and
        // leave the dialog open for the valid "1:05", later shown as 01:05.
        rule.onNodeWithText("Position").performTextReplacement("1:75")
        rule.onNodeWithText("Speichern").performClick()
        rule.onNodeWithText("Ungültige Position", substring = true).assertExists()
        rule.onNodeWithText("Position").performTextReplacement("1:05")
        rule.onNodeWithText("Bezeichnung").performTextReplacement("Kapitel 2")
        rule.onNodeWithText("Speichern").performClick()
        waitUntil { has("Kapitel 2") && has("01:05") }

        // Deleting the only bookmark brings back the empty-list text.
        rule.onNodeWithText("Löschen").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { has("Noch keine Sprungmarken.") }
    }

    @Test
    fun csvExportOpensTheShareSheet() {
        importWavs("export.wav")
        rule.onNodeWithText("Player").performClick()
        rule.onNodeWithText("CSV").performClick()
        val activity = shadowOf(rule.activity)
        var chooser: Intent? = null
        waitUntil {
            // Drains the queue of started activities until a chooser intent appears; other intents
            // taken from the queue on the way are dropped.
            chooser = generateSequence { activity.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual ACTION_SEND intent, whose type must be the CSV mimeType.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream must be a content URI of the app's file authority, not a raw file path.
        assertEquals("de.torbevio.kensaudioapp.files", uri.authority)
        assertTrue(uri.lastPathSegment!!.endsWith(".csv"))
        // Without the read-grant flag, the receiving app could not open the URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the file back through the content resolver shows that the URI resolves to a
        // non-empty report.
        val csv = rule.activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(csv, csv.isNotEmpty())
    }

    @Test
    fun intervalsAreSavedAndZeroIsRefused() {
        rule.onNodeWithText("Einstellungen").performClick()
        // The non-numeric "x" is dropped, and the remaining 5 and 20 are saved and shown as "5,
        // 20".
        rule.onNodeWithText("3, 10, 30, 60").performTextReplacement("5, x, 20")
        rule.onNodeWithText("Intervalle speichern").performClick()
        waitUntil { has("5, 20") }

        // A list holding only zero leaves no usable interval, so saving is refused with the error
        // text.
        rule.onNodeWithText("5, 20").performTextReplacement("0")
        rule.onNodeWithText("Intervalle speichern").performClick()
        waitUntil { has("Mindestens ein Spulintervall ist erforderlich") }
    }

    @Test
    fun backupIsWrittenAndRestoredWithAChosenPolicy() {
        importWavs("sicher.wav", "zwei.wav")
        // A search that hides an item does not keep it out of the backup.
        rule.onNodeWithText("Suchen").performTextReplacement("sicher")
        rule.onNodeWithText("Einstellungen").performClick()
        // This directory is exposed to the folder picker as a document tree.
        val target = File(rule.activity.cacheDir, "sicherung").apply { mkdirs() }
        rule.onNodeWithText("Sicherung erstellen").performClick()
        answerPicker(Intent().setData(LocalDocumentsProvider.treeUri(target)))
        waitUntil { has("in KensAudio-Sicherung", substring = true) }
        assertTrue(has("2 Dateien in", substring = true))
        // Exactly one zip file is expected in the chosen folder.
        val zip = target.listFiles()!!.single { it.name.endsWith(".zip") }

        rule.onNodeWithText("Sicherung wiederherstellen").performClick()
        answerPicker(Intent().setData(LocalDocumentsProvider.documentUri(zip)))
        // Both backed-up files already exist in the library, so the preview reports 2 files and 2
        // conflicts.
        waitUntil { has("2 Dateien, 2 Konflikte") }
        rule.onNodeWithText("sicher.wav").assertExists()
        // Picks the merge policy before the restore runs.
        rule.onNodeWithText("Zusammenführen").performClick()
        waitUntil { has("wiederhergestellt", substring = true) }
    }

    /** Picks the given WAV files, which the run writes, and confirms the import preview. */
    private fun importWavs(vararg names: String, seconds: Int = 2) {
        // Files are written to the same "quelle" directory on every call; a file with the same
        // name is overwritten.
        val dir = File(rule.activity.cacheDir, "quelle").apply { mkdirs() }
        val uris = names.mapIndexed { seed, name -> LocalDocumentsProvider.documentUri(writeWav(File(dir, name), seconds, seed)) }
        // The first URI starts the ClipData and the rest are added as items, which is the shape of
        // a multi-select picker result.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        rule.onNodeWithText("Dateien importieren").performClick()
        answerPicker(Intent().apply { clipData = clip })
        // The preview must report exactly as many files as were passed and zero duplicates.
        waitUntil { has("${names.size} Dateien, davon 0 Duplikate", substring = true) }
        rule.onNodeWithText("Importieren, Duplikate überspringen").performClick()
        // Waits for each imported name to appear in the list.
        names.forEach { name -> waitUntil { has(name) } }
    }

    /**
     * Takes the most recent activity started for a result and answers it with RESULT_OK, so it
     * must follow the click that opens the picker.
     */
    private fun answerPicker(result: Intent) {
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, result)
    }

    /**
     * True if at least one node matches; the match is exact unless substring is set.
     */
    private fun has(text: String, substring: Boolean = false): Boolean =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}
