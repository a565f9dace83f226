/*
 * Turns the audio, bookmark, folder, settings, report and backup repositories and the player
 * connection into state and actions for the main screen. The search text, sort mode and repository
 * items combine into one filtered list, and the selected id drives the flows for the selected item
 * and its bookmarks. Imports move through ImportUiState from Preparing to Preview, and importJob
 * holds the running job so a newer request or cancelImport can cancel it. Restore and ambiguous
 * relinks take two steps: a nullable state holds the pending request until it is confirmed or
 * dismissed. Results and errors go to the UI as one-shot events.
 */
package de.torbevio.kensaudioapp.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.torbevio.kensaudioapp.AppContainer
import de.torbevio.kensaudioapp.data.AmbiguousRelinkException
import de.torbevio.kensaudioapp.data.AudioRepository
import de.torbevio.kensaudioapp.data.BackupRepository
import de.torbevio.kensaudioapp.data.BookmarkRepository
import de.torbevio.kensaudioapp.data.DuplicatePolicy
import de.torbevio.kensaudioapp.data.FolderRepository
import de.torbevio.kensaudioapp.data.ReportFormat
import de.torbevio.kensaudioapp.data.ReportRepository
import de.torbevio.kensaudioapp.data.RestorePolicy
import de.torbevio.kensaudioapp.data.RestorePreview
import de.torbevio.kensaudioapp.data.SettingsRepository
import de.torbevio.kensaudioapp.data.deleteFromLibrary
import de.torbevio.kensaudioapp.data.prepareImport
import de.torbevio.kensaudioapp.data.db.AudioItemEntity
import de.torbevio.kensaudioapp.data.db.BookmarkEntity
import de.torbevio.kensaudioapp.data.db.FolderEntity
import de.torbevio.kensaudioapp.data.db.StorageMode
import de.torbevio.kensaudioapp.media.PlayerConnection
import de.torbevio.kensaudioapp.media.PlayerSnapshot
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Every repository call runs in viewModelScope, so pending work is cancelled when the view model
 * is cleared.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(
    internal val audioRepository: AudioRepository,
    internal val bookmarkRepository: BookmarkRepository,
    private val settingsRepository: SettingsRepository,
    private val reportRepository: ReportRepository,
    private val backupRepository: BackupRepository,
    private val folderRepository: FolderRepository,
    val playerConnection: PlayerConnection
) : ViewModel() {
    private val search = MutableStateFlow("")
    private val sort = MutableStateFlow(LibrarySort.NAME)
    /**
     * Null means nothing is selected, and selectedItem and bookmarks then fall back to their
     * initial values.
     */
    internal val selectedId = MutableStateFlow<UUID?>(null)
    /**
     * Internal rather than private, so other code in the module can write the import state as well
     * as read it.
     */
    internal val _importState = MutableStateFlow<ImportUiState>(ImportUiState.Idle)
    /**
     * Holds the backup uri and its preview while the restore dialog waits; null means no dialog.
     */
    private val _restorePreview = MutableStateFlow<Pair<Uri, RestorePreview>?>(null)
    /**
     * Holds the item and the chosen uri after the repository rejected a relink as ambiguous, until
     * the user confirms or dismisses it.
     */
    private val _ambiguousRelink = MutableStateFlow<Pair<AudioItemEntity, Uri>?>(null)
    /**
     * With no replay, events emitted while nobody collects are lost; the buffer of 8 lets emit
     * return without suspending while a slow collector catches up.
     */
    internal val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 8)
    /**
     * Only the latest prepare or import job is kept, and cancelling it is how a newer request or
     * cancelImport stops older work.
     */
    private var importJob: Job? = null

    /**
     * These are read-only views of the same mutable objects, so the UI can observe them but cannot
     * write to them.
     */
    val searchText: StateFlow<String> = search
    val sortMode: StateFlow<LibrarySort> = sort
    val importState: StateFlow<ImportUiState> = _importState
    val restorePreview: StateFlow<Pair<Uri, RestorePreview>?> = _restorePreview
    val ambiguousRelink: StateFlow<Pair<AudioItemEntity, Uri>?> = _ambiguousRelink
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()
    val player: StateFlow<PlayerSnapshot> = playerConnection.snapshot
    /**
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a short gap such as a configuration change does not restart it; defaultIntervals
     * is shown until the first stored value arrives.
     */
    val skipIntervals: StateFlow<List<Int>> = settingsRepository.skipIntervals.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        SettingsRepository.defaultIntervals
    )

    val audioItems: StateFlow<List<AudioItemEntity>> = combine(
        audioRepository.observeAudioItems(),
        search,
        sort
    ) { items, query, selectedSort ->
        // A case-insensitive substring match on the trimmed query; a blank query keeps every item.
        audioItemsFilterSort(items, query, selectedSort)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val folders: StateFlow<List<FolderEntity>> = folderRepository.observe()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * transformLatest cancels the block for the previous id as soon as a new id arrives, so values
     * for a deselected item never reach this flow.
     */
    val selectedItem: StateFlow<AudioItemEntity?> = selectedId.transformLatest<UUID?, AudioItemEntity?> { id ->
        ObserveAudioItemFlatMap(this@MainViewModel)(this, id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val bookmarks: StateFlow<List<BookmarkEntity>> = selectedId.transformLatest<UUID?, List<BookmarkEntity>> { id ->
        ObserveBookmarksFlatMap(this@MainViewModel)(this, id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Watches the whole library. If the item now playing is gone, playback stops and the
        // selection is cleared only when it points at that item. Example: A plays, B is selected,
        // A is deleted, so playback stops and B stays selected.
        viewModelScope.launch {
            audioRepository.observeAudioItems().collect { items ->
                val current = playerConnection.snapshot.value.currentAudioId
                if (current != null && items.none { it.id == current }) {
                    playerConnection.stopAndClear()
                    if (selectedId.value == current) selectedId.value = null
                    _events.emit(UiEvent.Message("Die laufende Wiedergabe wurde gestoppt, da die Audiodatei nicht mehr in der App vorhanden ist."))
                }
            }
        }
        // Selects the first listed item whenever nothing is selected.
        viewModelScope.launch { audioItems.collect(MainViewModelSelectFirstCollector(this@MainViewModel)) }
        // Polls the player position every half second while the view model is alive.
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled, because delay then throws
            // CancellationException.
            while (isActive) {
                delay(500)
                playerConnection.updatePosition()
            }
        }
    }

    fun setSearch(value: String) { search.value = value }
    fun setSort(value: LibrarySort) { sort.value = value }
    /**
     * The item is passed to play directly, because selectedItem only updates once its flow has
     * reacted to the new id.
     */
    fun select(item: AudioItemEntity, startPlayback: Boolean = false) {
        selectedId.value = item.id
        if (startPlayback) play(item)
    }
    /**
     * The default is read at call time, so play() without an argument uses whatever selectedItem
     * holds at that moment.
     */
    fun play(item: AudioItemEntity? = selectedItem.value) {
        if (item == null) return
        viewModelScope.launch {
            // Playback starts only if refreshAvailability reports the source as reachable;
            // otherwise the user is asked to relink the file.
            if (audioRepository.refreshAvailability(item)) playerConnection.play(item, audioRepository)
            else _events.emit(UiEvent.Message("Quelle nicht verfügbar. Bitte die Datei neu zuordnen."))
        }
    }
    fun togglePlayback() = playerConnection.toggle()
    fun pausePlayback() = playerConnection.pause()
    fun hardExit() = playerConnection.hardExit()
    fun seekTo(positionMs: Long) = playerConnection.seekTo(positionMs)
    /**
     * Seconds become milliseconds as a Long, for example -15 becomes -15_000L for a backward skip.
     */
    fun skipBy(seconds: Int) = playerConnection.skipBy(seconds * 1_000L)

    fun prepareFiles(uris: List<Uri>, mode: StorageMode) {
        // An empty list is a cancelled picker, which changes nothing.
        if (uris.isEmpty()) return
        prepareCandidates(uris, mode)
    }

    /** An empty list, such as a folder without audio, ends at Idle with the no-candidates message. */
    private fun prepareCandidates(uris: List<Uri>, mode: StorageMode) {
        importJob?.cancel()
        importJob = viewModelScope.launch {
            _importState.value = ImportUiState.Preparing
            runCatching { audioRepository.prepareImport(uris, mode) }
                .onSuccess {
                    // Preview is set before the empty check, so a collector may briefly see an
                    // empty Preview before Idle replaces it; StateFlow conflation can also hide
                    // it.
                    _importState.value = ImportUiState.Preview(it)
                    if (it.candidates.isEmpty()) {
                        _importState.value = ImportUiState.Idle
                        _events.emit(UiEvent.Message("Keine unterstützten Audiodateien gefunden."))
                    }
                }
                .onFailure {
                    // A cancelled job leaves the state to the newer request or to cancelImport.
                    if (it is CancellationException) throw it
                    _importState.value = ImportUiState.Idle
                    _events.emit(UiEvent.Message(it.message ?: "Dateien konnten nicht geprüft werden."))
                }
        }
    }

    /**
     * The nested prepareCandidates call cancels this running job and stores its own job in importJob,
     * so cancelImport then reaches the file preparation rather than this finished folder scan.
     */
    fun prepareFolder(treeUri: Uri, mode: StorageMode) {
        importJob?.cancel()
        importJob = viewModelScope.launch {
            _importState.value = ImportUiState.Preparing
            runCatching { audioRepository.collectAudioFromTree(treeUri) }
                .onSuccess { prepareCandidates(it, mode) }
                .onFailure {
                    // A cancelled job leaves the state to the newer request or to cancelImport.
                    if (it is CancellationException) throw it
                    _importState.value = ImportUiState.Idle
                    _events.emit(UiEvent.Message(it.message ?: "Ordner konnte nicht gelesen werden."))
                }
        }
    }

    fun confirmImport(policy: DuplicatePolicy) {
        // Confirming does nothing unless a preview is on screen.
        val ready = (_importState.value as? ImportUiState.Preview)?.value ?: return
        // Only imports in IMPORTED mode are checked against free space. Example: 500 MB in total
        // against 400 MB free emits the message, and the state stays at Preview so the user can
        // change the choice.
        if (ready.storageMode == StorageMode.IMPORTED && ready.totalBytes > ready.availableBytes) {
            viewModelScope.launch { _events.emit(UiEvent.Message("Nicht genügend freier Speicher für diesen Import.")) }
            return
        }
        // Storing the job lets cancelImport reach the running import.
        importJob = viewModelScope.launch { ConfirmImportRunner(ready, policy, this@MainViewModel)(this) }
    }

    fun cancelImport() {
        // The state is reset here because a cancelled job rethrows CancellationException without
        // writing the state itself.
        importJob?.cancel()
        _importState.value = ImportUiState.Idle
    }

    fun relink(item: AudioItemEntity, uri: Uri) {
        viewModelScope.launch {
            // relink returns a Result, so failures arrive through onFailure and not as thrown
            // exceptions.
            audioRepository.relink(item, uri)
                .onSuccess { _events.emit(UiEvent.Message("Datei wurde neu zugeordnet.")) }
                .onFailure {
                    // An ambiguous match is parked for a confirmation dialog and shows no message;
                    // any other failure is reported.
                    if (it is AmbiguousRelinkException) _ambiguousRelink.value = item to uri
                    else _events.emit(UiEvent.Message(it.message ?: "Neuzuordnung fehlgeschlagen."))
                }
        }
    }

    fun confirmAmbiguousRelink() {
        // The pending pair is cleared before the launch, so the dialog closes at once and a second
        // confirm returns early.
        val candidate = _ambiguousRelink.value ?: return
        _ambiguousRelink.value = null
        viewModelScope.launch {
            // Unlike the first attempt in relink, this call passes true as the third argument.
            audioRepository.relink(candidate.first, candidate.second, true)
                .onSuccess { _events.emit(UiEvent.Message("Datei wurde nach Bestätigung neu zugeordnet.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Neuzuordnung fehlgeschlagen.")) }
        }
    }

    fun dismissAmbiguousRelink() { _ambiguousRelink.value = null }

    fun addBookmark(title: String, note: String) {
        val item = selectedItem.value ?: return
        // The position is captured before the launch, so the bookmark stores the position at the
        // moment of the tap and not a later one.
        val position = player.value.positionMs
        viewModelScope.launch {
            runCatching { bookmarkRepository.add(item.id, position, title, note) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Sprungmarke konnte nicht gespeichert werden.")) }
        }
    }

    fun updateBookmark(bookmark: BookmarkEntity, positionMs: Long, title: String, note: String) {
        viewModelScope.launch {
            runCatching { bookmarkRepository.update(bookmark, positionMs, title, note) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Sprungmarke konnte nicht gespeichert werden.")) }
        }
    }

    fun deleteBookmark(bookmark: BookmarkEntity) {
        viewModelScope.launch { bookmarkRepository.delete(bookmark) }
    }

    fun deleteAudio(item: AudioItemEntity) {
        viewModelScope.launch {
            runCatching {
                // Playback of this item is cleared before its library data is removed, and both
                // steps share one runCatching, so either failure is reported.
                playerConnection.clearIfCurrent(item.id)
                audioRepository.deleteFromLibrary(item)
            }.onSuccess {
                // The selection is cleared only after a successful delete; on failure the item
                // stays selected.
                if (selectedId.value == item.id) selectedId.value = null
                _events.emit(UiEvent.Message("${item.displayName} wurde vollständig aus der App gelöscht. Das Original blieb unverändert."))
            }.onFailure {
                _events.emit(UiEvent.Message(it.message ?: "Die Audiodatei konnte nicht aus der App gelöscht werden."))
            }
        }
    }


    fun createFolder(name: String) {
        viewModelScope.launch {
            runCatching { folderRepository.create(name) }
                .onSuccess { folder -> _events.emit(UiEvent.Message("Ordner „${folder.name}“ wurde angelegt.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Ordner konnte nicht angelegt werden.")) }
        }
    }

    fun renameFolder(folder: FolderEntity, name: String) {
        viewModelScope.launch {
            runCatching { folderRepository.rename(folder, name) }
                .onSuccess { _events.emit(UiEvent.Message("Ordner wurde umbenannt.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Ordner konnte nicht umbenannt werden.")) }
        }
    }

    fun deleteFolder(folder: FolderEntity) {
        viewModelScope.launch {
            runCatching { folderRepository.delete(folder) }
                .onSuccess { _events.emit(UiEvent.Message("Ordner gelöscht. Die Audiodateien bleiben erhalten und sind jetzt nicht zugeordnet.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Ordner konnte nicht gelöscht werden.")) }
        }
    }

    fun assignFolder(item: AudioItemEntity, folderId: UUID?) {
        viewModelScope.launch {
            runCatching { folderRepository.assign(item.id, folderId) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Ordnerzuordnung konnte nicht gespeichert werden.")) }
        }
    }

    fun saveIntervals(values: List<Int>) {
        viewModelScope.launch {
            runCatching { settingsRepository.setSkipIntervals(values) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Intervalle konnten nicht gespeichert werden.")) }
        }
    }

    fun exportCurrent(format: ReportFormat) {
        val item = selectedItem.value ?: return
        viewModelScope.launch {
            // The report covers only the selected item, wrapped in a one-element list, and is
            // handed to the UI as a Share event.
            runCatching { reportRepository.create(listOf(item.id), format) }
                .onSuccess { _events.emit(UiEvent.Share(it)) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Export fehlgeschlagen.")) }
        }
    }

    fun backupAll(targetTreeUri: Uri) {
        viewModelScope.launch {
            runCatching {
                // The ids come from the whole library, not the search-filtered audioItems.
                backupRepository.writeBackup(audioRepository.observeAudioItems().first().map { it.id }, targetTreeUri)
            }
                .onSuccess { _events.emit(UiEvent.Message("${it.itemCount} Dateien in ${it.fileName} gesichert.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Sicherung fehlgeschlagen.")) }
        }
    }

    fun exportCurrentAudio(targetTreeUri: Uri) {
        val item = selectedItem.value ?: return
        viewModelScope.launch {
            runCatching { audioRepository.exportAudio(listOf(item.id), targetTreeUri) }
                .onSuccess { _events.emit(UiEvent.Message("$it Audiodatei exportiert.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Audioexport fehlgeschlagen.")) }
        }
    }

    fun inspectRestore(uri: Uri) {
        viewModelScope.launch {
            runCatching { backupRepository.inspectBackup(uri) }
                .onSuccess { _restorePreview.value = uri to it }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Sicherung konnte nicht geprüft werden.")) }
        }
    }

    fun restore(policy: RestorePolicy) {
        // Like the relink confirmation, the preview is cleared before the launch, so the dialog
        // closes and a repeated call returns early.
        val uri = _restorePreview.value?.first ?: return
        _restorePreview.value = null
        viewModelScope.launch {
            runCatching { backupRepository.restore(uri, policy) }
                .onSuccess { _events.emit(UiEvent.Message(it.warning ?: "${it.itemCount} Dateien wiederhergestellt.")) }
                .onFailure { _events.emit(UiEvent.Message(it.message ?: "Wiederherstellung fehlgeschlagen.")) }
        }
    }

    fun dismissRestore() { _restorePreview.value = null }

    /**
     * Builds a MainViewModel whatever modelClass requests, taking every dependency from the
     * container, so the unchecked cast to T holds only when T is MainViewModel.
     */
    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(
            container.audioRepository,
            container.bookmarkRepository,
            container.settingsRepository,
            container.reportRepository,
            container.backupRepository,
            container.folderRepository,
            container.playerConnection
        ) as T
    }
}
