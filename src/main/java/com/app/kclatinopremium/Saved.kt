package com.app.kclatinopremium

/** A locally-saved item. */
data class Saved(
    val type: String,
    val id: Int,
    val name: String,
    val icon: String,
    val progress: Long = 0,   // playback position
    val duration: Long = 0,   // total duration
    val parentId: String = ""
)
