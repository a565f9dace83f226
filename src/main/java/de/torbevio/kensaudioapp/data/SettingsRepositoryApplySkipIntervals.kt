/*
 * Forwards a list of skip intervals unchanged to setSkipIntervals.
 */
package de.torbevio.kensaudioapp.data

internal suspend fun SettingsRepository.applySkipIntervals(list: List<Int>) = setSkipIntervals(list)
