/*
 * Builds the app's single Room database and the repositories and player connection on top of it,
 * one set per container. Properties initialize top to bottom, so the database must come first, and
 * every repository that takes another repository must sit below it.
 */
package de.torbevio.kensaudioapp

import android.app.Application

import androidx.room.Room

import de.torbevio.kensaudioapp.data.AudioRepository
import de.torbevio.kensaudioapp.data.BackupRepository
import de.torbevio.kensaudioapp.data.BookmarkRepository
import de.torbevio.kensaudioapp.data.FolderRepository
import de.torbevio.kensaudioapp.data.ReportRepository
import de.torbevio.kensaudioapp.data.SettingsRepository
import de.torbevio.kensaudioapp.data.db.AppDatabase
import de.torbevio.kensaudioapp.data.db.MIGRATION_1_2
import de.torbevio.kensaudioapp.media.PlayerConnection

class AppContainer(application: Application) {
    /**
     * The file name picks the on-device database. MIGRATION_1_2 carries existing data from schema
     * version 1 to 2; Room fails on open for an upgrade with no matching migration.
     */
    val database = Room.databaseBuilder(
        application,
        AppDatabase::class.java,
        "kens_audio.db",
    )
        .addMigrations(MIGRATION_1_2)
        .build()

    val audioRepository = AudioRepository(
        context = application,
        audioDao = database.audioItemDao(),
        importDao = database.importDao(),
        selectedFolderDao = database.selectedFolderDao(),
    )
    val bookmarkRepository = BookmarkRepository(database.bookmarkDao())
    val folderRepository = FolderRepository(
        folderDao = database.folderDao(),
        audioDao = database.audioItemDao(),
    )
    val settingsRepository = SettingsRepository(application)
    val reportRepository = ReportRepository(
        context = application,
        audioDao = database.audioItemDao(),
        bookmarkDao = database.bookmarkDao(),
    )
    /**
     * Takes the database itself plus its DAOs, audioRepository and settingsRepository, so it has
     * to stay declared after all of them or the class will not compile.
     */
    val backupRepository = BackupRepository(
        database = database,
        context = application,
        audioRepository = audioRepository,
        audioItemDao = database.audioItemDao(),
        bookmarkDao = database.bookmarkDao(),
        folderDao = database.folderDao(),
        settingsRepository = settingsRepository,
    )
    /**
     * Built from the application context, so it does not hold an activity.
     */
    val playerConnection = PlayerConnection(application)
}
