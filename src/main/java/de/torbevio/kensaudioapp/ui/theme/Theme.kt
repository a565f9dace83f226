/*
 * Supplies the app's Material 3 color scheme, choosing dark or light colors from the system
 * setting, alongside fixed header colors that ignore that choice.
 */
package de.torbevio.kensaudioapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Fixed "light header" tint, independent of the theme — soft green with matching dark text
val HeaderLightGreen = Color(0xFFD8F3DC)
val HeaderContentGreen = Color(0xFF163F2B)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF216E45),
    secondary = Color(0xFF426A52),
    tertiary = Color(0xFF7A4E00),
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF9BD7AD),
    secondary = Color(0xFFA7D0B3),
    tertiary = Color(0xFFFFB951),
)

@Composable
fun KensAudioTheme(content: @Composable () -> Unit) {
    // The system setting is read during composition, so a dark-mode change swaps schemes; color
    // roles not set above keep the Material 3 defaults.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
