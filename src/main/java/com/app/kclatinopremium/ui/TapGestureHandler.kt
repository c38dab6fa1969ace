/*
 * Handles single and double taps on the player surface. While locked, a single tap only sets
 * unlockShow and double taps are ignored. Otherwise a single tap bumps overlayTick on live
 * streams, or toggles the controller on other items. A double tap toggles playback on live
 * streams. On other items the view splits into thirds: the left rewinds 10 s, the right forwards
 * 10 s and the middle toggles playback.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Tap gesture handler for the player screen.
 * Single tap shows/hides overlay or controller; double tap seeks or toggles playback.
 */
internal class TapGestureHandler(
    private val live: Boolean,
    private val exo: ExoPlayer,
    private val locked: MutableState<Boolean>,
    private val hud: MutableState<String?>,
    private val unlockShow: MutableState<Boolean>,
    private val overlayTick: MutableIntState,
    private val pv: MutableState<PlayerView?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                if (locked.value) unlockShow.value = true
                else if (live) overlayTick.intValue += 1
                else pv.value?.let { if (it.isControllerFullyVisible) it.hideController() else it.showController() }
            },
            onDoubleTap = { tap: Offset ->
                if (!locked.value) {
                    val w = size.width
                    if (live) {
                        if (exo.isPlaying) exo.pause() else exo.play()
                    } else {
                        // With a width of 900 the third is 300: a tap at 650 is past 600 and
                        // forwards, and a tap at 450 toggles playback.
                        val third = w / 3f
                        when {
                            // The rewind is clamped at zero, but the forward seek below has no
                            // clamp at the duration.
                            tap.x < third -> { exo.seekTo((exo.currentPosition - 10_000).coerceAtLeast(0)); hud.value = "⏪ 10 s" }
                            tap.x > third * 2 -> { exo.seekTo(exo.currentPosition + 10_000); hud.value = "10 s ⏩" }
                            else -> if (exo.isPlaying) exo.pause() else exo.play()
                        }
                    }
                }
            },
        )
    }
}
