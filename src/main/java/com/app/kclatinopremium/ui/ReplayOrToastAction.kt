/*
 * Handles a tap on a programme slot: it starts the replay when allowed, or otherwise sets an
 * explanatory toast on the view model.
 */
package com.app.kclatinopremium.ui

import com.app.kclatinopremium.EpgFull

// Click en slot normal: replay si hay, toast informativo si no.
internal class ReplayOrToastAction(
    private val canReplay: Boolean,
    private val onReplay: (String, String) -> Unit,
    private val e: EpgFull,
    private val item: PlayItem,
    private val vm: AppVM,
    private val isNow: Boolean,
    private val nowSec: Long
) : () -> Unit {
    override fun invoke() {
        // The toast checks live first, then ended (end below nowSec), else future; a programme
        // ending exactly at nowSec gets the future message.
        if (canReplay) onReplay(e.replayUrl, "${item.title} · ${e.title}")
        else vm.toast = if (isNow) "Ya está en directo"
            else if (e.end < nowSec) "Este programa no tiene repetición"
            else "Programa futuro"
    }
}
