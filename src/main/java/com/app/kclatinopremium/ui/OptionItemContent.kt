/*
 * Draws one option-list row as a focusable box. The selected row gets a surface2 background, a
 * click reports the row index to onPick through a remembered OptionPickAction, and OptionLabel
 * draws the text.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class OptionItemContent(
    private val items: List<String>,
    private val selected: Int,
    private val onPick: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val o = items[index]
        // With selected at -1 no row is highlighted, but coerceAtLeast(0) still gives row 0 the
        // initial focus.
        FocusBox(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
            shape = RoundedCornerShape(10.dp),
            bg = if (index == selected) surface2 else Color.Transparent,
            autoFocus = index == selected.coerceAtLeast(0),
            onClick = remember(onPick, index) { OptionPickAction(onPick, index) }
        ) {
            OptionLabel(index, selected, o).apply { Label() }
        }
    }
}
