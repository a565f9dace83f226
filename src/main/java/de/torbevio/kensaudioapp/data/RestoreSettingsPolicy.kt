package de.torbevio.kensaudioapp.data

import kotlinx.coroutines.CancellationException

object RestoreSettingsPolicy {
    // Returns a warning when the settings could not be applied, otherwise null.
    suspend fun applyAfterCommit(
        committed: Boolean,
        intervals: List<Int>?,
        apply: suspend (List<Int>) -> Unit,
    ): String? {
        // Nothing uncommitted or without intervals is applied, and that case yields no warning.
        if (!committed || intervals == null) return null
        // Any thrown failure except cancellation becomes a warning rather than failing the restore.
        return try {
            apply(intervals)
            null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Throwable) {
            "Audiodaten wurden wiederhergestellt, Einstellungen konnten jedoch nicht übernommen werden."
        }
    }
}
