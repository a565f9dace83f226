/*
 * Streams data through SHA-256 while copying it, returning the byte count and hex digest, and
 * builds audio snapshots. A snapshot reads the file twice: once fully for the content hash, and
 * once in up to three 64 KiB samples whose hash, mixed with size, duration and change time, gives
 * a cheaper fingerprint. Digests are rendered as lowercase hex.
 */
package de.torbevio.kensaudioapp.data

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Berechnet SHA-256-Prüfsummen streamend über einen Kopierpuffer, ohne Inhalte vollständig
 * in den RAM zu laden.
 */
object BackupHashing {
    fun copyAndSha256(input: InputStream, output: OutputStream): String {
        return copyMeasureAndSha256(input, output).sha256
    }

    /**
     * Each chunk updates the digest and is written before the next read, and the total sums the
     * actual read counts, so a partial final chunk adds only its own bytes.
     */
    fun copyMeasureAndSha256(input: InputStream, output: OutputStream): BackupCopyResult {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            total += read.toLong()
        }
        return BackupCopyResult(total, digest.digest().toHex())
    }

    fun snapshot(file: File, durationMs: Long, modifiedAt: Long?): BackupAudioSnapshot {
        val fileSize = file.length()
        val fullDigest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                fullDigest.update(buffer, 0, read)
            }
        }

        // Kompakter Fingerprint aus Größe, Dauer, Änderungszeit und Stichproben an Anfang, Mitte und Ende.
        val fingerprint = MessageDigest.getInstance("SHA-256").apply {
            // A null change time is hashed as 0, so null and 0 yield the same fingerprint.
            update("$fileSize|$durationMs|${modifiedAt ?: 0L}".toByteArray())
            FileInputStream(file).use { input ->
                val channel = input.channel
                val sampleSize = 65_536L
                // For 1,000,000 bytes the offsets are 0, 467,232 and 934,464; files of at most 64
                // KiB collapse to a single offset 0 once distinct is applied.
                val offsets = listOf(0L, ((fileSize / 2L) - 32_768L).coerceAtLeast(0L), (fileSize - sampleSize).coerceAtLeast(0L))
                offsets.distinct().forEach { offset ->
                    channel.position(offset)
                    val buffer = ByteArray(sampleSize.toInt())
                    val read = input.read(buffer)
                    if (read > 0) this.update(buffer, 0, read)
                }
            }
        }.digest().toHex()

        return BackupAudioSnapshot(fileSize, durationMs, modifiedAt, fingerprint, fullDigest.digest().toHex())
    }

    private fun ByteArray.toHex(): String {
        return joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
