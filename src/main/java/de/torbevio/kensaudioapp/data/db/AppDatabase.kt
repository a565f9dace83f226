/*
 * Declares the Room database over five entity tables and exposes one DAO per table. Converters
 * maps the UUID and enum columns to text. MIGRATION_1_2 upgrades a version-1 file by creating the
 * two tables added in version 2.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * With version 2, a builder that is given MIGRATION_1_2 can open an existing version-1 file.
 * exportSchema false means no schema JSON is written at build time.
 */
@Database(
    entities = [
        FolderEntity::class,
        AudioItemEntity::class,
        BookmarkEntity::class,
        ImportBatchEntity::class,
        SelectedFolderEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
/**
 * Registering Converters here applies its UUID and enum mappings to every entity and DAO in this
 * database.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun folderDao(): FolderDao
    abstract fun audioItemDao(): AudioItemDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun importDao(): ImportDao
    abstract fun selectedFolderDao(): SelectedFolderDao
}

/**
 * Version 2 adds the import batches and the selected folders, with the columns Room generates for
 * ImportBatchEntity and SelectedFolderEntity.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets the step run without error when the table is already there.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `import_batches` (`id` TEXT NOT NULL, `state` TEXT NOT NULL, " +
                "`totalCount` INTEGER NOT NULL, `completedCount` INTEGER NOT NULL, `skippedCount` INTEGER NOT NULL, " +
                "`failedCount` INTEGER NOT NULL, `currentFile` TEXT, `errorMessage` TEXT, " +
                "`createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
        // After migrate returns, Room checks each table against its entity, so these column names,
        // types, NOT NULL flags and keys must match the entity fields exactly or opening the
        // database fails.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `selected_folders` (`uri` TEXT NOT NULL, `display_name` TEXT NOT NULL, " +
                "`persisted_at` INTEGER NOT NULL, PRIMARY KEY(`uri`))",
        )
    }
}
