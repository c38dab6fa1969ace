/*
 * Turns a one-finger drag on the player into brightness, volume or seek control, and reports each
 * change as text in the shared hud state. Each gesture picks its mode from its first drag delta.
 * Mostly horizontal drags seek, or are ignored on live streams. Mostly vertical drags set
 * brightness on the left half of the view and volume on the right half. Brightness and volume
 * change at once, while a seek only records a target and calls seekTo when the drag ends.
 */
package com.app.kclatinopremium.ui

import android.app.Activity
import android.media.AudioManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Drag gesture handler for the player screen.
 * Left half: brightness; right half: volume; horizontal: seek.
 */
internal class DragGestureHandler(
    private val locked: MutableState<Boolean>,
    private val exo: ExoPlayer,
    private val am: AudioManager,
    private val live: Boolean,
    private val activity: Activity?,
    private val hud: MutableState<String?>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Locked is read only when this block starts; while it returns here, no drags are detected
        // at all.
        if (locked.value) return
        // These locals live across the callbacks of the single detectDragGestures call and are
        // reset in onDragStart, so each gesture starts from mode 0 and fresh start values.
        var mode = 0
        var startX = 0f
        var startPos = 0L
        var startVol = 0f
        var targetPos = 0L
        detectDragGestures(
            onDragStart = { off: Offset ->
                mode = 0; startX = off.x
                startPos = exo.currentPosition
                startVol = am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                targetPos = startPos
            },
            onDragEnd = { if (mode == 3) exo.seekTo(targetPos) },
            onDragCancel = { mode = 0 },
            onDrag = { change: PointerInputChange, drag: Offset ->
                change.consume()
                // Mode: -1 ignored, 1 brightness, 2 volume, 3 seek
                if (mode == 0) {
                    // The first delta decides the mode for the whole gesture: a delta of (12, -3)
                    // is horizontal and means seek (or ignored when live), while ties go vertical.
                    mode = if (kotlin.math.abs(drag.x) > kotlin.math.abs(drag.y)) {
                        if (live) -1 else 3
                    } else {
                        // The side comes from where the finger went down, not where it is now, so
                        // crossing the middle later does not switch between brightness and volume.
                        if (startX < size.width / 2f) 1 else 2
                    }
                }
                when (mode) {
                    1 -> activity?.window?.let { w ->
                        val lp = w.attributes
                        // A negative screenBrightness means the window follows the system setting,
                        // so the drag starts from 0.5. Dragging up gives a negative y, so
                        // brightness rises; drag.y = -100 on a height of 1000 adds 0.09.
                        lp.screenBrightness = (if (lp.screenBrightness < 0) 0.5f else lp.screenBrightness) -
                            drag.y / size.height * 0.9f
                        // The 0.02 floor keeps the value positive, so the screen never goes fully
                        // dark and never falls back to the system default.
                        lp.screenBrightness = lp.screenBrightness.coerceIn(0.02f, 1f)
                        w.attributes = lp
                        hud.value = "☀ ${(lp.screenBrightness * 100).toInt()}%"
                    }
                    2 -> {
                        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // startVol is kept as a running fractional volume, so small moves add up
                        // before toInt truncates them; with max 15, height 1000 and drag.y = -50
                        // it rises by 0.675.
                        startVol = (startVol - drag.y / size.height * max * 0.9f).coerceIn(0f, max.toFloat())
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, startVol.toInt(), 0)
                        // The percentage comes from the fractional value, so it can read slightly
                        // above the whole step that was actually set.
                        hud.value = "🔊 ${(startVol * 100 / max).toInt()}%"
                    }
                    3 -> {
                        // A non-positive duration (unknown length) leaves the target without an
                        // upper clamp.
                        val dur = exo.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                        // Uses the total distance from the start point, not the per-event delta,
                        // with a full view width worth 120 s: dragging half the width right gives
                        // +60000 ms.
                        val delta = ((change.position.x - startX) / size.width * 120_000f).toLong()
                        targetPos = (startPos + delta).coerceIn(0, dur)
                        val diff = targetPos - startPos
                        // With a start of 60000 and a target of 90000 this shows formatTime(90000)
                        // followed by "+" and formatTime(30000).
                        hud.value = "${formatTime(targetPos)}  (${if (diff >= 0) "+" else "-"}${formatTime(kotlin.math.abs(diff))})"
                    }
                }
            },
        )
    }
}
