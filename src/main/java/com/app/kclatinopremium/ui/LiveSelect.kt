/*
 * Selection handler for a live channel. It stores the channel id in selId, so composables reading
 * selId recompose, and records it as session.lastLive.
 */
package com.app.kclatinopremium.ui

import androidx.compose.runtime.MutableIntState

import com.app.kclatinopremium.Live

class LiveSelect(
    private val c: Live,
    private val vm: AppVM,
    private val selId: MutableIntState
) : () -> Unit {

    override fun invoke() = onSelect()

    private fun onSelect() {
        selId.intValue = c.id
        vm.session.lastLive = c.id
    }
}
