/*
 * Stateless restore checks: whether a policy restores globals, bookmark id creation and an
 * overwrite guard.
 */
package de.torbevio.kensaudioapp.data

import java.util.UUID

object RestoreRules {
    fun restoresGlobals(policy: RestorePolicy): Boolean = policy != RestorePolicy.KEEP_LOCAL

    /**
     * Both parameters are ignored; each call returns a fresh random UUID.
     */
    fun newBookmarkId(
        @Suppress("UNUSED_PARAMETER") backupId: UUID,
        @Suppress("UNUSED_PARAMETER") policy: RestorePolicy,
    ): UUID = UUID.randomUUID()

    fun requireSafeOverwrite(
        policy: RestorePolicy,
        hasConflict: Boolean,
        backupVersion: Int,
        fullHash: String?,
    ) {
        // Fails only when all hold: USE_BACKUP, a conflict, legacy version and null fullHash.
        require(policy != RestorePolicy.USE_BACKUP || !hasConflict || backupVersion != BackupFormat.LEGACY_VERSION || fullHash != null) {
            "Unsicherer Legacy-Overwrite ohne vollständigen Audio-Hash ist nicht erlaubt"
        }
    }
}
