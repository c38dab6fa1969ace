/*
 * Groups search matches into live, on-demand and series result lists.
 */
package com.app.kclatinopremium

data class SearchResult(val live: List<Live>, val vod: List<Media>, val series: List<Media>)
