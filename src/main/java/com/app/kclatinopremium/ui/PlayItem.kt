/*
 * Immutable playable entry compared by all eight fields; the last three have defaults, so callers
 * may omit them.
 */
package com.app.kclatinopremium.ui

data class PlayItem(
        val title: String,
        val url: String,
        val type: String,
        val id: Int,
        val icon: String,
        val parentId: String = "",
        val startMs: Long = 0L,
        val number: Int = 0,
)
