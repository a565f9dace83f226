/*
 * Inserts all folders, then applies each plan in order through the repository's DAOs: itemless
 * plans only add bookmarks, and the others either insert the audio item or update it and swap its
 * bookmarks.
 */
package de.torbevio.kensaudioapp.data

import de.torbevio.kensaudioapp.data.db.FolderEntity

internal suspend fun restoreTransaction(
    foldersToInsert: List<ValidatedFolder>,
    plans: List<BackupRepository.RestorePlan>,
    repository: BackupRepository,
    policy: RestorePolicy,
) {
    for (folder in foldersToInsert) {
        repository.folderDao.insert(FolderEntity(folder.id, folder.name, folder.createdAt, folder.updatedAt))
    }
    plans.forEach { plan ->
        val candidate = plan.item
        if (candidate == null) {
            repository.bookmarkDao.insertAll(plan.bookmarks)
            return@forEach
        }
        // Updating needs both an existing row and USE_BACKUP; under any other policy the candidate
        // is inserted even when one exists.
        if (plan.existing != null && policy == RestorePolicy.USE_BACKUP) {
            repository.audioDao.update(candidate)
            repository.bookmarkDao.deleteForAudio(candidate.id)
            repository.bookmarkDao.insertAll(plan.bookmarks)
        } else {
            repository.audioDao.insert(candidate)
            repository.bookmarkDao.insertAll(plan.bookmarks)
        }
    }
}
