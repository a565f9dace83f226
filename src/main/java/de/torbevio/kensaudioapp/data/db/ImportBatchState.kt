/*
 * Import batch states; ImportDao's cancel query matches PREPARING and RUNNING by name.
 */
package de.torbevio.kensaudioapp.data.db

enum class ImportBatchState {
    PREPARING,
    RUNNING,
    COMPLETED,
    CANCELLED,
    FAILED,
}
