/*
 * Renders one Cat chip per lazy-list index, selected when the shared catId state equals that cat's
 * id.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.app.kclatinopremium.Cat

class CatChipItem(
    private val items: List<Cat>,
    private val catId: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index]
        // Keyed remember reuses one MLiveCatSelect per catId and cat across recompositions.
        Chip(cat.name, catId.value == cat.id, remember(catId, cat) { MLiveCatSelect(cat, catId) })
    }
}
