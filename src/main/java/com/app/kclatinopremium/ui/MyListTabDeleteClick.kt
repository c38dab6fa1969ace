/*
 * Click handler that marks its saved entry as the pending delete target, but does nothing while
 * selection mode is on.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableState

import com.app.kclatinopremium.Saved

class MyListTabDeleteClick(
    private val saved: Saved,
    private val selModeState: MutableState<Boolean>,
    private val deleteState: MutableState<Saved?>,
) : () -> Unit {
    override fun invoke() {
        if (!isSelMode(selModeState)) {
            setDeleteTarget(deleteState, saved)
        }
    }
}
