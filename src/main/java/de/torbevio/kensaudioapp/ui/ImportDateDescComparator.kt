/*
 * Orders audio items by import time, newest first, by swapping the compared arguments.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity

class ImportDateDescComparator : Comparator<AudioItemEntity> {
    override fun compare(left: AudioItemEntity, right: AudioItemEntity): Int =
        compareValues(right.importedAt, left.importedAt)
}
