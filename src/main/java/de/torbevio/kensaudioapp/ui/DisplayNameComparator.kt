/*
 * Orders audio items by display name alone, using whichever string comparator the caller supplies.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity

class DisplayNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<AudioItemEntity> {
    override fun compare(left: AudioItemEntity, right: AudioItemEntity): Int =
        comparator.compare(left.displayName, right.displayName)
}
