/*
 * Pairs a season number with the list of its episodes.
 */
package com.app.kclatinopremium

data class Season(val season: Int, val episodes: List<Episode>)
