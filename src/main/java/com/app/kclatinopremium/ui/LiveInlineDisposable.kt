/*
 * Cleanup result for a DisposableEffect: when the effect leaves composition, it detaches the
 * listener and then releases the player.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LiveInlineDisposable(
    private val exo: ExoPlayer,
    private val listener: LiveInlineListener
) : DisposableEffectResult {

    override fun dispose() {
        exo.removeListener(listener)
        exo.release()
    }
}
