/*
 * Draws one chip in the guide's day row, labelled with the date of that day's first programme and
 * shown active when its index equals the shared selected index; tapping it stores that index.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.app.kclatinopremium.EpgFull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.SortedMap

class GuideDayItem(
    private val items: List<String>,
    private val dayFmt: SimpleDateFormat,
    private val days: SortedMap<String, List<EpgFull>>,
    private val selState: MutableIntState
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val k = items[i]
        // Start is in seconds, hence the scaling to milliseconds; this throws if the key has no
        // entry or its list is empty.
        val label = dayFmt.format(Date(days[k]!!.first().start * 1000L))
        val active = i == selState.intValue
        val onClick = remember(i) { SelectChipAction(i, selState) }
        Chip(label, active, onClick)
    }
}
