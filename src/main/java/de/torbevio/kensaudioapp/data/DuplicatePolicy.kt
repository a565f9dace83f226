/*
 * Declares two duplicate-handling choices: SKIP and IMPORT_COPY.
 */
package de.torbevio.kensaudioapp.data

enum class DuplicatePolicy { SKIP, IMPORT_COPY }
