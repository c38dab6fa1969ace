/*
 * Releases the player screen when its effect is disposed. Progress is saved first, because it
 * reads position and duration from the player that is released next. Then the listener is
 * detached, the player released, the system bars shown again, and non-TV devices put back in
 * portrait.
 */
package com.app.kclatinopremium.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Cleanup handler for the player screen: save progress, release player,
 * restore system bars and orientation.
 */
internal class PlayerDisposeResult(
    private val vm: AppVM,
    private val exo: ExoPlayer,
    private val listener: Player.Listener,
    private val ctrl: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val curItem: State<PlayItem>,
) : DisposableEffectResult {

    override fun dispose() {
        vm.saveProgress(curItem.value, exo.currentPosition, exo.duration)
        exo.removeListener(listener)
        // After release this player must not be used again, so the listener is removed before this
        // call.
        exo.release()
        ctrl?.show(WindowInsetsCompat.Type.systemBars())
        if (!vm.cfg.isTv) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
