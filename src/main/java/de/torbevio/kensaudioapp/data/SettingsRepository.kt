/*
 * Persists skip intervals as one comma-separated string in a DataStore file and exposes them as
 * parsed integer lists. Writes clean the list and join it. Reads split it and validate it again.
 * Both paths keep only values from 1 to 3600, drop duplicates, keep at most twelve, and reads fall
 * back to defaults when nothing valid remains.
 */
package de.torbevio.kensaudioapp.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory

import java.io.File

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    private val dataStore: DataStore<SettingsData> = DataStoreFactory.create(
        serializer = SettingsSerializer,
        produceFile = {
            File(context.filesDir, "datastore/settings.txt").also {
                // Creates the datastore directory so the file can be opened on first use.
                it.parentFile?.mkdirs()
            }
        },
    )

    val skipIntervals: Flow<List<Int>> = dataStore.data.map {
        parseIntervals(it.intervals)
    }

    suspend fun getSkipIntervals(): List<Int> = skipIntervals.first()

    suspend fun setSkipIntervals(intervals: List<Int>) {
        // Example: [0, 5, 5, 4000, 10] becomes [5, 10]; an all-invalid list throws before anything
        // is written.
        val cleanIntervals = intervals
            .filter { it in 1..3600 }
            .distinct()
            .take(12)
        require(cleanIntervals.isNotEmpty()) { "Mindestens ein Spulintervall ist erforderlich" }

        dataStore.updateData {
            it.copy(intervals = cleanIntervals.joinToString(","))
        }
    }

    companion object {
        private val DEFAULT_INTERVALS = listOf(3, 10, 30, 60)

        val defaultIntervals: List<Int> get() = DEFAULT_INTERVALS

        /**
         * Null, empty or unparsable input yields the defaults, e.g. "abc" gives [3, 10, 30, 60].
         */
        fun parseIntervals(value: String?): List<Int> =
            (value ?: "")
                .split(',')
                .mapNotNull { it.toIntOrNull() }
                .filter { it in 1..3600 }
                .distinct()
                .take(12)
                .ifEmpty { DEFAULT_INTERVALS }
    }
}
