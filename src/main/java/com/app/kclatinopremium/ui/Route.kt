/*
 * Lists each screen the app can move to. Objects carry no data, and data classes carry the
 * arguments that screen needs, compared by value.
 */
package com.app.kclatinopremium.ui

sealed interface Route {
    data object Boot : Route
    data object Login : Route
    data object Main : Route
    /**
     * The mode defaults to "fav", the same default Tile uses.
     */
    data class Section(val tab: Tab, val mode: String = "fav") : Route
    data class VodDetail(val id: Int, val name: String, val icon: String) : Route
    data class SeriesDetail(val id: Int, val name: String, val icon: String) : Route
    data class Player(val items: List<PlayItem>, val index: Int, val live: Boolean) : Route
}
