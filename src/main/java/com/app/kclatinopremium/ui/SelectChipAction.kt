package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState

/** Selecciona el día del chip pulsado. */
internal class SelectChipAction(
    private val i: Int,
    private val selState: MutableIntState
) : () -> Unit {
    /**
     * Storing the tapped index recomposes the chips, which compare it to mark the active day.
     */
    override fun invoke() {
        selState.intValue = i
    }
}
