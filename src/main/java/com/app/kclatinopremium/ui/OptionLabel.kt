/*
 * Renders an option's text on one line, cut with an ellipsis when too long. It is in the accent
 * color when i equals selected and white otherwise.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class OptionLabel(private val i: Int, private val selected: Int, private val o: String) {
    /**
     * As a BoxScope extension it can only be called inside box content, as OptionItemContent does
     * through apply.
     */
    @Composable
    fun BoxScope.Label() {
        Text(
            o,
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            color = if (i == selected) accent else Color.White,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}
