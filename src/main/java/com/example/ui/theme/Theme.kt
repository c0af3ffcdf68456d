/*
 * Defines a dark and a light AppColors palette and a composition local that carries the active
 * one. MyApplicationTheme picks a palette by isDark and provides it, then builds the Material
 * colour scheme from four of its fields. As a result, Material components and code that reads
 * LocalAppColors directly draw from the same colours.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * buttonBg and buttonText are the same in both palettes, so buttons do not change with the mode.
 */
val DarkAppColors = AppColors(
    isDark = true,
    bg = Color(0xFF0F172A),
    cardBg = Color(0xFF1E293B),
    surfaceSecondary = Color(0xFF273449),
    border = Color(0xFF334155),
    textPrimary = Color(0xFFF1F5F9),
    textSecondary = Color(0xFFCBD5E1),
    textMuted = Color(0xFF94A3B8),
    accent = Color(0xFF38BDF8),
    success = Color(0xFF22C55E),
    warning = Color(0xFFF59E0B),
    error = Color(0xFFF43F5E),
    dialogBg = Color(0xFF1E293B),
    topBarBg = Color(0xFF111827),
    inputBg = Color(0xFF0B1220),
    buttonBg = Color(0xFF2563EB),
    buttonText = Color.White
)

val LightAppColors = AppColors(
    isDark = false,
    bg = Color(0xFFF1F5F9),
    cardBg = Color.White,
    surfaceSecondary = Color(0xFFE2E8F0),
    border = Color(0xFFCBD5E1),
    textPrimary = Color(0xFF0F172A),
    textSecondary = Color(0xFF334155),
    textMuted = Color(0xFF64748B),
    accent = Color(0xFF0284C7),
    success = Color(0xFF15803D),
    warning = Color(0xFFB45309),
    error = Color(0xFFBE123C),
    dialogBg = Color.White,
    topBarBg = Color(0xFFE2E8F0),
    inputBg = Color(0xFFF8FAFC),
    buttonBg = Color(0xFF2563EB),
    buttonText = Color.White
)

/**
 * Composables outside any MyApplicationTheme get DarkAppColors. Being static, a new provided value
 * recomposes everything under the provider rather than only the readers.
 */
val LocalAppColors = staticCompositionLocalOf { DarkAppColors }

@Composable
fun MyApplicationTheme(isDark: Boolean, content: @Composable () -> Unit) {
    val colors = if (isDark) DarkAppColors else LightAppColors
    // Only primary, background, surface and error are mapped. Every other Material role keeps the
    // default of darkColorScheme or lightColorScheme.
    val scheme = if (isDark) {
        darkColorScheme(primary = colors.accent, background = colors.bg, surface = colors.cardBg, error = colors.error)
    } else {
        lightColorScheme(primary = colors.accent, background = colors.bg, surface = colors.cardBg, error = colors.error)
    }
    // The provider wraps MaterialTheme, so content sees the chosen palette through both
    // LocalAppColors and MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalAppColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
