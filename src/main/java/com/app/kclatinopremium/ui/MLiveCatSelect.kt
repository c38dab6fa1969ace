/*
 * Category click handler that writes the category's id into catState, which recomposes any
 * composable reading it.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableState

import com.app.kclatinopremium.Cat

class MLiveCatSelect(
    private val c: Cat,
    private val catState: MutableState<String>
) : () -> Unit {

    override fun invoke() = onSelect()

    private fun onSelect() {
        catState.value = c.id
    }
}
