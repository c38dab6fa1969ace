/*
 * Player listener that drives a Compose error flag. Any playback error sets it to true, and only
 * reaching STATE_READY clears it; buffering, idle and ended leave it unchanged.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class LiveInlineListener(
    private val error: MutableState<Boolean>
) : Player.Listener {

    override fun onPlayerError(error: PlaybackException) {
        this.error.value = true
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) this.error.value = false
    }
}
