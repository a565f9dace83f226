package de.torbevio.kensaudioapp.data

/**
 * Only forwards the list to setSkipIntervals; nothing is checked here.
 */
private suspend fun SettingsRepository.settingsWarning(list: List<Int>) = setSkipIntervals(list)
