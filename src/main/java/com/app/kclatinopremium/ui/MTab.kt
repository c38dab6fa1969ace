/*
 * Defines the app's tabs, each pairing a Spanish label with a filled Material icon.
 */
package com.app.kclatinopremium.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/** Pestañas de la app con su etiqueta e icono. */
enum class MTab(val label: String, val icon: ImageVector) {
    /**
     * Entries follow this declaration order, so ordinal and entries match it: Home has ordinal 0
     * and Me has ordinal 4.
     */
    Home("Inicio", Icons.Filled.Home),
    Live("En vivo", Icons.Filled.LiveTv),
    Movies("Películas", Icons.Filled.Movie),
    Series("Series", Icons.Filled.VideoLibrary),
    Me("Yo", Icons.Filled.Person),
}
