package com.app.kclatinopremium

/**
 * Movie details; url is the stream to play, trailer a link or a YouTube id.
 */
data class VodInfo(
    val id: Int, val name: String, val plot: String, val cast: String, val director: String,
    val genre: String, val year: String, val rating: String, val duration: String,
    val poster: String, val backdrop: String, val trailer: String, val url: String, val categoryId: String
)
