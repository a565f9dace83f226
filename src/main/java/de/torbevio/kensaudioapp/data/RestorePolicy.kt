/*
 * Four restore choices, as plain constants with no behavior or data attached.
 */
package de.torbevio.kensaudioapp.data

enum class RestorePolicy { KEEP_LOCAL, USE_BACKUP, MERGE, AS_COPY }
