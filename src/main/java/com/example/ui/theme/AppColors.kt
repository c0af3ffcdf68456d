/*
 * Groups the Compose colors that one UI theme needs into a single immutable value, with isDark
 * marking a dark palette.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Because this is a data class, copy() can build a variant palette by overriding single colors.
 */
data class AppColors(
    val isDark: Boolean,
    val bg: Color,
    val cardBg: Color,
    val surfaceSecondary: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val dialogBg: Color,
    val topBarBg: Color,
    val inputBg: Color,
    val buttonBg: Color,
    val buttonText: Color
)
