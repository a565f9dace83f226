/*
 * Keeps library items whose display name contains the trimmed query, ignoring case. It then orders
 * them with the comparator picked for the sort mode.
 */
package de.torbevio.kensaudioapp.ui

import de.torbevio.kensaudioapp.data.db.AudioItemEntity

internal fun audioItemsFilterSort(
    list: List<AudioItemEntity>,
    query: String,
    sort: LibrarySort,
): List<AudioItemEntity> {
    val filtered = list.filter { it.displayName.contains(query.trim(), ignoreCase = true) }
    // sortedWith is stable, so items that compare equal keep their input order.
    return filtered.sortedWith(
        when (sort) {
            LibrarySort.NAME -> DisplayNameComparator(String.CASE_INSENSITIVE_ORDER)
            LibrarySort.IMPORT_DATE -> ImportDateDescComparator()
            LibrarySort.DURATION -> DurationDescComparator()
            LibrarySort.LAST_PLAYED -> LastPlayedDescComparator()
        },
    )
}
