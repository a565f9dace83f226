/*
 * Creates, renames, deletes and lists folders through FolderDao and assigns audio items to folders
 * through AudioItemDao. Names pass through FolderRules: they are trimmed, cut to 80 characters,
 * required to be non-empty and required to differ from every other folder name ignoring case. Each
 * create or rename reads all folders with folderDao.getAll before it writes.
 */
package de.torbevio.kensaudioapp.data

import de.torbevio.kensaudioapp.data.db.AudioItemDao
import de.torbevio.kensaudioapp.data.db.FolderDao
import de.torbevio.kensaudioapp.data.db.FolderEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class FolderRepository(
    private val folderDao: FolderDao,
    private val audioDao: AudioItemDao
) {
    fun observe(): Flow<List<FolderEntity>> = folderDao.observeAll()

    suspend fun create(name: String): FolderEntity {
        val normalizedName = validate(name)
        val now = System.currentTimeMillis()
        // createdAt and updatedAt share one timestamp.
        val folder = FolderEntity(UUID.randomUUID(), normalizedName, now, now)
        folderDao.insert(folder)
        return folder
    }

    suspend fun rename(folder: FolderEntity, name: String) {
        val normalizedName = FolderRules.normalizedName(name)
        require(FolderRules.isValidName(normalizedName)) { "Der Ordnername darf nicht leer sein." }
        // The folder being renamed is left out of the comparison, so changing only the case of its
        // own name, such as "musik" to "Musik", is allowed.
        require(
            FolderRules.isUniqueName(
                normalizedName,
                folderDao.getAll().filterNot { it.id == folder.id }.map { it.name }
            )
        ) { "Ein Ordner mit diesem Namen existiert bereits." }
        folderDao.update(folder.copy(name = normalizedName, updatedAt = System.currentTimeMillis()))
    }

    suspend fun delete(folder: FolderEntity) = folderDao.delete(folder)

    /**
     * folderId is nullable and is handed to assignFolder unchanged.
     */
    suspend fun assign(audioId: UUID, folderId: UUID?) = audioDao.assignFolder(audioId, folderId)

    private suspend fun validate(name: String): String {
        val normalizedName = FolderRules.normalizedName(name)
        require(FolderRules.isValidName(normalizedName)) { "Der Ordnername darf nicht leer sein." }
        require(FolderRules.isUniqueName(normalizedName, folderDao.getAll().map { it.name })) {
            "Ein Ordner mit diesem Namen existiert bereits."
        }
        return normalizedName
    }
}
