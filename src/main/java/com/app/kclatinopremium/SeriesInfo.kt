/*
 * Carries a series' text details, poster and backdrop strings, and seasons.
 */
package com.app.kclatinopremium

data class SeriesInfo(
    val id: Int, val name: String, val plot: String, val cast: String,
    val genre: String, val year: String, val rating: String,
    val poster: String, val backdrop: String, val seasons: List<Season>
)
