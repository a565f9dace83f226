/*
 * Converts UUIDs and three enums to and from TEXT columns, storing enums by constant name.
 */
package de.torbevio.kensaudioapp.data.db

import androidx.room.TypeConverter
import java.util.UUID

class Converters {
    @TypeConverter
    fun uuidToString(value: UUID?): String? = value?.toString()

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text. Null passes through.
     */
    @TypeConverter
    fun stringToUuid(value: String?): UUID? = value?.let { UUID.fromString(it) }

    @TypeConverter
    fun storageModeToString(value: StorageMode): String = value.name

    /**
     * valueOf throws if the stored name matches no constant, so renaming a constant breaks reading
     * existing rows.
     */
    @TypeConverter
    fun stringToStorageMode(value: String): StorageMode = StorageMode.valueOf(value)

    @TypeConverter
    fun sourceStateToString(value: SourceState): String = value.name

    @TypeConverter
    fun stringToSourceState(value: String): SourceState = SourceState.valueOf(value)

    @TypeConverter
    fun importStateToString(value: ImportBatchState): String = value.name

    @TypeConverter
    fun stringToImportState(value: String): ImportBatchState = ImportBatchState.valueOf(value)
}
