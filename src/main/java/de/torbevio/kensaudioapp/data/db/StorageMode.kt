/*
 * Two storage modes for stored items: IMPORTED or LINKED.
 */
package de.torbevio.kensaudioapp.data.db

enum class StorageMode {
    IMPORTED,
    LINKED,
}
