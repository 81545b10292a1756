/*
 * Picks one of two fixed green Material3 color schemes from the app's own light/dark setting and
 * publishes that choice through LocalIsLightTheme.
 */
package ru.torreza.blackgroup.greeenway.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Светлая ли сейчас тема (переключатель в настройках, а не системная). */
val LocalIsLightTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

// Фирменный зелёный и его оттенки для светлой и тёмной схем.
private val LightColors = lightColorScheme(
    primary = Color(0xFF2E7D32),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFC8E6C9),
    onPrimaryContainer = Color(0xFF0B2E13),
    background = Color(0xFFF3F6F3),
    surface = Color.White,
    surfaceVariant = Color(0xFFE2E8E2),
    onSurfaceVariant = Color(0xFF56605A),
)

/**
 * The dark counterpart has a lighter primary and near-black background and surfaces. Roles not
 * listed keep the Material3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF6FCF7F),
    onPrimary = Color(0xFF00390F),
    primaryContainer = Color(0xFF1F5A2A),
    onPrimaryContainer = Color(0xFFC8F5CE),
    background = Color(0xFF0F1210),
    surface = Color(0xFF181C19),
    surfaceVariant = Color(0xFF252B26),
    onSurfaceVariant = Color(0xFFA9B3AA),
)

/** Тема приложения: Material3 со светлой или тёмной зелёной схемой по настройке. */
@Composable
fun GreeenWayTheme(lightTheme: Boolean, content: @Composable () -> Unit) {
    // LocalIsLightTheme is provided around MaterialTheme so any descendant can read the in-app
    // choice, which may differ from the system mode.
    CompositionLocalProvider(LocalIsLightTheme provides lightTheme) {
        // Only the color scheme is set; typography and shapes stay at the Material3 defaults.
        MaterialTheme(colorScheme = if (lightTheme) LightColors else DarkColors, content = content)
    }
}
