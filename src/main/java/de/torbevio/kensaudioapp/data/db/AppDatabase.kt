package de.torbevio.kensaudioapp.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Changing any listed entity's columns requires raising version and adding a migration, or Room
 * refuses to open an existing database.
 */
@Database(
    entities = [FolderEntity::class, AudioItemEntity::class, BookmarkEntity::class],
    version = 1,
    exportSchema = false,
)
/**
 * UUIDs and the enums have no SQLite column type, so they are stored as text through these
 * converters.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun folderDao(): FolderDao
    abstract fun audioItemDao(): AudioItemDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun importDao(): ImportDao
    abstract fun selectedFolderDao(): SelectedFolderDao
}
