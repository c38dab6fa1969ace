package com.app.kclatinopremium.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Shortcut tile that leads to a section tab and mode. */
data class Tile(val label: String, val icon: ImageVector, val colors: List<Color>, val tab: Tab, val mode: String = "fav")
