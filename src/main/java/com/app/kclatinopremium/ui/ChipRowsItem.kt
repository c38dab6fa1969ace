/*
 * Draws each category of a lazy list as a selectable chip.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.app.kclatinopremium.Cat

class ChipRowsItem(
    private val items: List<Any?>,
    private val catState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index] as Cat
        // Selected is true when the state holds this cat's id; clicking stores that id, so chips
        // with other ids read false.
        Chip(
            cat.name,
            catState.value == cat.id,
            { catState.value = cat.id },
        )
    }
}
