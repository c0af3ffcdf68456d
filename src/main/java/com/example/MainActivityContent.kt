/*
 * Builds the root composable. It reads the dark mode flag from TinyDB once and drives the theme
 * from that state. AppNavigation receives a toggle callback that updates the state, so the theme
 * recomposes at once, and writes the new value back to TinyDB so it survives restarts.
 */
package com.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.rememberNavController

import com.example.ui.AppNavigation
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.MyApplicationTheme

// Root content: theme and navigation with a persisted dark mode preference
internal val mainActivityContent: @Composable () -> Unit = {
        val context = LocalContext.current
        val db = remember { TinyDB(context) }
        val isDark = remember { mutableStateOf(db.getBoolean("dark_mode_enabled", true)) }

        MyApplicationTheme(isDark.value) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = LocalAppColors.current.bg,
            ) {
                // The nav controller is remembered inside Surface, so it survives the
                // recompositions caused by toggling the theme.
                val navController = rememberNavController()
                AppNavigation(
                    navController = navController,
                    isDarkMode = isDark.value,
                    onToggleDarkMode = { enabled ->
                        isDark.value = enabled
                        db.putBoolean("dark_mode_enabled", enabled)
                    }
                )
            }
        }
    }
