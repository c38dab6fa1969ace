/*
 * Renders one row of a lazy search list of live channels. The row shows "number  name" on a single
 * ellipsized line inside a FocusBox, and a click calls onPick with that row's channel.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text

import com.app.kclatinopremium.Live

class LiveSearchItemContent(
    private val items: List<Live>,
    private val onPick: (Live) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException; scope is never
        // used.
        val c = items[index]

        FocusBox(
            Modifier.fillMaxWidth().padding(vertical = 2.dp),
            RoundedCornerShape(8.dp),
            onClick = { onPick(c) }
        ) {
            // For number 7 and name News, the row reads "7  News", with two spaces between them.
            Text(
                "${c.number}  ${c.name}",
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
