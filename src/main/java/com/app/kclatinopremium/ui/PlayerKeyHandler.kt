/*
 * Maps key-down events on the player screen to actions and returns true when an event is consumed.
 * Every key passes through while the panel or any dialog is open. Menu always opens the panel.
 * After that, live streams use digits, channel stepping and a channels dialog, while other items
 * use seeks, play and pause, and moves of index through r.items. Actions work by writing shared
 * Compose state or by calling the player directly.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * D-pad / remote-key handler for the player screen. Handles panel open,
 * channel zap on live TV, seek on VOD, and generic media-key controls.
 */
internal class PlayerKeyHandler(
    private val live: Boolean,
    private val exo: ExoPlayer,
    private val r: Route.Player,
    private val panel: MutableState<Boolean>,
    private val dlg: MutableState<Dlg>,
    private val typed: MutableState<String>,
    private val index: MutableIntState,
    private val overlayTick: MutableIntState,
    private val pv: MutableState<PlayerView?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is handled, so the matching KeyUp returns false and goes on to other
        // handlers.
        if (event.type != KeyEventType.KeyDown) return false
        if (panel.value || dlg.value != Dlg.None) return false
        when (event.key) {
            Key.Menu -> { panel.value = true; return true }
        }
        if (live) {
            // Digits typed on the remote build up a channel number (last 4 digits kept)
            digitKeys[event.key]?.let {
                // Only the last four digits are kept: typed "123" then 4 and 5 gives "1234", then
                // "2345".
                typed.value = (typed.value + it).takeLast(4); return true
            }
            when (event.key) {
                // Up and ChannelDown pass -1 to zap; Down and ChannelUp pass 1.
                Key.DirectionUp, Key.ChannelDown -> zap(r, index, overlayTick, -1)
                Key.DirectionDown, Key.ChannelUp -> zap(r, index, overlayTick, 1)
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> dlg.value = Dlg.Channels
                Key.DirectionRight -> panel.value = true
                Key.MediaPlayPause -> if (exo.isPlaying) exo.pause() else exo.play()
                else -> return false
            }
        } else {
            when (event.key) {
                Key.DirectionLeft, Key.MediaRewind -> {
                    // A rewind is clamped at zero: from 4000 ms it goes to 0.
                    exo.seekTo((exo.currentPosition - 10_000).coerceAtLeast(0))
                    pv.value?.showController()
                }
                Key.DirectionRight, Key.MediaFastForward -> {
                    val d = exo.duration
                    val p = exo.currentPosition + 15_000
                    // A forward seek stops 1000 ms before the end; with d = 60000 and a position
                    // of 50000, 65000 becomes 59000. An unknown (non-positive) duration has no
                    // clamp.
                    exo.seekTo(if (d > 0) p.coerceAtMost(d - 1000) else p)
                    pv.value?.showController()
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.MediaPlayPause, Key.Spacebar -> {
                    if (exo.isPlaying) exo.pause() else exo.play()
                    pv.value?.showController()
                }
                Key.MediaPlay -> { exo.play(); pv.value?.showController() }
                Key.MediaPause -> { exo.pause(); pv.value?.showController() }
                // These bounds keep index inside r.items; at either end the key does nothing but
                // is still consumed.
                Key.MediaNext -> if (index.intValue < r.items.lastIndex) index.intValue += 1
                Key.MediaPrevious -> if (index.intValue > 0) index.intValue -= 1
                Key.DirectionUp -> panel.value = true
                Key.DirectionDown -> pv.value?.showController()
                else -> return false
            }
        }
        // Every handled branch above falls through to here.
        return true
    }
}
