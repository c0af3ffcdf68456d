package com.example.ui

import androidx.compose.ui.graphics.Color

/** Panic and pause red, shared by both palettes. */
val rosePause = Color(0xFFF43F5E)

/** Link and action blue, shared by both palettes. */
val techBlue = Color(0xFF3B82F6)
