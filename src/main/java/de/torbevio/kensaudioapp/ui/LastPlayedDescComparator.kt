/*
 * Orders items by last playback, most recent first. Items never played count as Long.MIN_VALUE, so
 * they sort last.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity

class LastPlayedDescComparator : Comparator<AudioItemEntity> {
    override fun compare(left: AudioItemEntity, right: AudioItemEntity): Int =
        compareValues(
            right.lastPlayedAt ?: Long.MIN_VALUE,
            left.lastPlayedAt ?: Long.MIN_VALUE,
        )
}
