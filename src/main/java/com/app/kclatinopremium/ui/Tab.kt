/*
 * Lists the app's sections in a fixed order, each pairing a Spanish label with a filled Material
 * icon; Route.Section and Tile both point at a section through this type.
 */
package com.app.kclatinopremium.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/** The seven sections of the app. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal, so Home is 0 and Settings is 6.
     */
    Home("Inicio", Icons.Filled.Home),
    Live("En vivo", Icons.Filled.LiveTv),
    Movies("Películas", Icons.Filled.Movie),
    Series("Series", Icons.Filled.VideoLibrary),
    Search("Buscar", Icons.Filled.Search),
    MyList("Mi lista", Icons.Filled.Favorite),
    Settings("Ajustes", Icons.Filled.Settings),
}
