/*
 * Stores the interval string as raw UTF-8 file text and reads the whole file back unchanged.
 */
package de.torbevio.kensaudioapp.data

import androidx.datastore.core.Serializer

import java.io.InputStream
import java.io.OutputStream

internal object SettingsSerializer : Serializer<SettingsData> {
    /**
     * An empty string, which parseIntervals turns into the defaults.
     */
    override val defaultValue: SettingsData = SettingsData()

    override suspend fun readFrom(input: InputStream): SettingsData =
        SettingsData(input.bufferedReader(Charsets.UTF_8).use { it.readText() })

    override suspend fun writeTo(t: SettingsData, output: OutputStream) {
        output.bufferedWriter(Charsets.UTF_8).use { it.write(t.intervals) }
    }
}
