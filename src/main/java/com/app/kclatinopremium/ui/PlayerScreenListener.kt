/*
 * Turns ExoPlayer events into Compose state for the player screen. An error sets a Spanish message
 * in errorState, and a ready state clears it. A track change bumps tracksVersionState so its
 * readers recompose. When non-live playback ends, the listener saves full progress and moves
 * through the route's item list.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenListener(
    private val errorState: MutableState<String?>,
    private val tracksVersionState: MutableIntState,
    private val live: Boolean,
    private val vm: AppVM,
    private val exo: ExoPlayer,
    private val r: Route.Player,
    private val curItemState: State<PlayItem>,
    private val indexState: MutableIntState
) : Player.Listener {
    override fun onPlayerError(e: PlaybackException) { errorState.value = "No se pudo reproducir este contenido." }
    override fun onTracksChanged(tracks: Tracks) { tracksVersionState.intValue = tracksVersionState.intValue + 1 }
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) errorState.value = null
        if (state == Player.STATE_ENDED && !live) {
            // Passing the duration as both position and length records the item as fully watched.
            vm.saveProgress(curItemState.value, exo.duration, exo.duration)
            // Advance to the next item, or leave the player after the last one
            if (indexState.intValue < r.items.lastIndex) indexState.intValue += 1 else vm.pop()
        }
    }
}
