/*
 * Orders audio items by duration, longest first, by comparing right before left.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity

class DurationDescComparator : Comparator<AudioItemEntity> {
    override fun compare(left: AudioItemEntity, right: AudioItemEntity): Int =
        compareValues(right.durationMs, left.durationMs)
}
