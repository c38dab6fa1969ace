/*
 * Waits 1.2 seconds, then loads the channel URL into the player, prepares it and starts playback,
 * marking started true afterwards; cancellation during the delay skips all of it.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.app.kclatinopremium.Live
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class MiniLiveStart(
  private val exo: ExoPlayer,
  private val ch: Live,
  private val started: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    delay(1200)
    exo.setMediaItem(MediaItem.fromUri(ch.url))
    exo.prepare()
    exo.playWhenReady = true
    started.value = true
  }
}
