package de.torbevio.kensaudioapp

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import de.torbevio.kensaudioapp.media.PlaybackService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric created it from the manifest, once its start-up cleanup has finished. */
internal val app: KensAudioApplication
    get() = ApplicationProvider.getApplicationContext<KensAudioApplication>()
        .also { runBlocking { it.startupCleanup.join() } }

/** Runs the main looper in small steps until the condition holds, failing after a timeout. */
internal fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Bedingung nicht rechtzeitig erfüllt" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Writes a mono 16-bit 8 kHz PCM WAV file; the seed makes its samples differ from other files. */
internal fun writeWav(file: File, seconds: Int = 2, seed: Int = 0): File {
    val samples = ByteArray(8_000 * 2 * seconds) { ((it * 31 + seed) % 200 - 100).toByte() }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples.size)
    file.parentFile?.mkdirs()
    file.writeBytes(header.array() + samples)
    return file
}

/**
 * Releases the media sessions that a test's PlaybackService left behind: Robolectric never
 * destroys the bound service, and media3 keeps session ids in a static map that outlives the test,
 * so the next test's service would fail with "Session ID must be unique".
 */
internal fun releaseMediaSessions() = sessions().forEach(MediaSession::release)

private fun sessions() = (MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP")
    .apply { isAccessible = true }.get(null) as Map<*, *>).values.map { it as MediaSession }

/** The PlaybackService instance that Robolectric bound for the app, found through its session. */
internal fun runningPlaybackService(): PlaybackService {
    val impl = MediaSession::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }
        .invoke(sessions().single())
    return impl.javaClass.getDeclaredField("context").apply { isAccessible = true }.get(impl) as PlaybackService
}

/** FileProvider caches its roots statically; an earlier test of this JVM left them in its own cache dir. */
internal fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
