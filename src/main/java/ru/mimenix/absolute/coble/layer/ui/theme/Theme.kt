/*
 * Wraps content in Material 3 with one fixed light color scheme. No dark scheme or dynamic color
 * is chosen here, so every screen under AppTheme gets the same palette whatever the system
 * setting. The color constants come from elsewhere in this package.
 */
package ru.mimenix.absolute.coble.layer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at file level and shared by every AppTheme call. Primary and surface roles use
 * app-named colors, the rest use md_theme_light values, and any role not passed keeps the
 * lightColorScheme default.
 */
private val appColorScheme = lightColorScheme(
    primary = primaryColor,
    onPrimary = onPrimaryColor,
    primaryContainer = primaryContainerColor,
    onPrimaryContainer = primaryContainerContentColor,
    inversePrimary = md_theme_light_inversePrimary,
    secondary = md_theme_light_secondary,
    onSecondary = md_theme_light_onSecondary,
    secondaryContainer = secondaryContainerColor,
    onSecondaryContainer = md_theme_light_onSecondaryContainer,
    tertiary = md_theme_light_tertiary,
    onTertiary = md_theme_light_onTertiary,
    tertiaryContainer = md_theme_light_tertiaryContainer,
    onTertiaryContainer = md_theme_light_onTertiaryContainer,
    background = md_theme_light_background,
    onBackground = md_theme_light_onBackground,
    surface = surfaceColor,
    onSurface = onSurfaceColor,
    surfaceVariant = surfaceVariantColor,
    onSurfaceVariant = onSurfaceVariantColor,
    surfaceTint = md_theme_light_surfaceTint,
    inverseSurface = inverseSurfaceColor,
    inverseOnSurface = inverseOnSurfaceColor,
    error = md_theme_light_error,
    onError = md_theme_light_onError,
    errorContainer = md_theme_light_errorContainer,
    onErrorContainer = md_theme_light_onErrorContainer,
    outline = md_theme_light_outline,
    outlineVariant = md_theme_light_outlineVariant,
    scrim = md_theme_light_scrim,
)

/**
 * Composables below read these colors through MaterialTheme.colorScheme; typography and shapes
 * stay at Material defaults because only colorScheme is passed.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = appColorScheme, content = content)
}
