/*
 * Releases the player when the effect leaves composition; it cannot be reused afterwards.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class MiniLiveDisposable(private val exo: ExoPlayer) : DisposableEffectResult {
  override fun dispose() {
    exo.release()
  }
}
