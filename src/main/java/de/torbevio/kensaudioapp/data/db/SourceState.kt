/*
 * Two-valued source status: AVAILABLE or UNAVAILABLE.
 */
package de.torbevio.kensaudioapp.data.db

enum class SourceState {
    AVAILABLE,
    UNAVAILABLE,
}
