/*
 * Normalizes folder names by trimming them and cutting them to 80 characters, then checks that a
 * name is non-empty and unique ignoring case.
 */
package de.torbevio.kensaudioapp.data

object FolderRules {
    private const val MAX_NAME_LENGTH = 80

    fun normalizedName(value: String): String = value.trim().take(MAX_NAME_LENGTH)

    fun isValidName(value: String): Boolean = normalizedName(value).isNotEmpty()

    fun isUniqueName(value: String, existingNames: Collection<String>): Boolean {
        val normalizedName = normalizedName(value)
        return isValidName(normalizedName) &&
            existingNames.none { it.trim().equals(normalizedName, ignoreCase = true) }
    }
}
