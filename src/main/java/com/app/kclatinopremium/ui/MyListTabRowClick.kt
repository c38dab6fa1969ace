/*
 * Toggles the row's key in the picked set during selection mode, and otherwise opens the saved
 * entry.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableState

import com.app.kclatinopremium.Saved

class MyListTabRowClick(
    private val on: Boolean,
    private val saved: Saved,
    private val vm: AppVM,
    private val selModeState: MutableState<Boolean>,
    private val pickedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (isSelMode(selModeState)) {
            // The direction comes from on, which is fixed at construction, not from the current
            // picked set.
            setPicked(
                pickedState,
                if (on) picked(pickedState) - key(saved) else picked(pickedState) + key(saved)
            )
            return
        }
        vm.openSaved(saved)
    }
}
