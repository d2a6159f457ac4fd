/*
 * Defines the app's Material 3 theme: a brand palette, light and dark color schemes built from it,
 * a type scale, and the HrsTheme composable that picks a scheme. HrsTheme resolves a mode string
 * to dark or light and wraps content in MaterialTheme, so everything inside reads colors and text
 * styles through MaterialTheme. Tertiary serves as the success color and is exposed as okColor.
 */
package cz.pelvimex.hrs.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Colors are 0xAARRGGBB values; the leading FF makes each fully opaque. These are public, so
 * screens can use them directly, outside the schemes.
 */
val Navy = Color(0xFF0F3B78)
val NavyBright = Color(0xFF4F8BE0)
val Orange = Color(0xFFF7931E)
val OrangeDeep = Color(0xFFD9740A)
/**
 * Success is the light-scheme tertiary and SuccessDark the dark one, so okColor switches between
 * them.
 */
val Success = Color(0xFF1E9E6A)
val SuccessDark = Color(0xFF42D9A0)
/**
 * In this file Danger feeds only the light scheme's error; the dark scheme sets its own error
 * color.
 */
val Danger = Color(0xFFD64545)

/**
 * Roles not listed keep the defaults of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    // Primary
    primary = Navy,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE7F8),
    onPrimaryContainer = Navy,
    // Secondary
    secondary = Orange,
    onSecondary = Color(0xFF2A1600),
    secondaryContainer = Color(0xFFFFE7CC),
    onSecondaryContainer = Color(0xFF5A3200),
    // Tertiary = barva úspěchu
    tertiary = Success,
    // Error / danger
    error = Danger,
    // Background / surface
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF0E1726),
    surface = Color.White,
    onSurface = Color(0xFF0E1726),
    surfaceVariant = Color(0xFFEAEFF7),
    onSurfaceVariant = Color(0xFF55657E),
    outline = Color(0xFFC5D0E0),
    outlineVariant = Color(0xFFE1E7F0),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F4FA),
)

/**
 * Secondary and onSecondary match the light scheme; the other roles get darker surfaces and
 * lighter foregrounds. Unlisted roles keep the defaults of darkColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = NavyBright,
    onPrimary = Color(0xFF041327),
    primaryContainer = Color(0xFF16305A),
    onPrimaryContainer = Color(0xFFD6E4FF),
    secondary = Orange,
    onSecondary = Color(0xFF2A1600),
    secondaryContainer = Color(0xFF4A2A05),
    onSecondaryContainer = Color(0xFFFFD9AE),
    tertiary = SuccessDark,
    error = Color(0xFFFF7A7A),
    background = Color(0xFF070B12),
    onBackground = Color(0xFFE9F0FB),
    surface = Color(0xFF0E1522),
    onSurface = Color(0xFFE9F0FB),
    surfaceVariant = Color(0xFF172133),
    onSurfaceVariant = Color(0xFF93A4BE),
    outline = Color(0xFF2B3A55),
    outlineVariant = Color(0xFF1C2840),
    surfaceContainer = Color(0xFF0E1522),
    surfaceContainerHigh = Color(0xFF152035),
)

/** Typografická hierarchie sjednocená přes H1 (26) / H2 (22) / H3 (19) / H4 (16) / body (14/16). */
private val AppTypography = Typography(
    // H1
    headlineMedium = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 32.sp,
    ),
    // H2
    headlineSmall = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp,
    ),
    // H3
    titleLarge = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 25.sp,
    ),
    // H4
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp,
    ),
    // Body large
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 23.sp,
    ),
    // Body medium
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
    ),
    // Label large — text tlačítek
    labelLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    // Label medium
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.4.sp,
    ),
)

/**
 * Read during composition, it follows the scheme HrsTheme picked: Success in light mode,
 * SuccessDark in dark mode. Outside HrsTheme it returns the default MaterialTheme tertiary
 * instead.
 */
val okColor: Color @Composable get() = MaterialTheme.colorScheme.tertiary

/** Téma aplikace: `mode` "dark" / "light" vynutí režim, jinak se řídí systémovým dark mode. */
@Composable
fun HrsTheme(
    mode: String,
    content: @Composable () -> Unit,
) {
    // Any other mode, including empty or unknown strings, follows the system setting; matching is
    // case-sensitive, so "Dark" also falls back to the system setting.
    val dark = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Typography is the same in both modes; only the color scheme changes.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
