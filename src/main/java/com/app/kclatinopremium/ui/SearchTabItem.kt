/*
 * Renders one search result as a focusable, full-width box holding the channel name. Tapping it
 * asks the view model to play liveList from that channel's position.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.app.kclatinopremium.Live

internal class SearchTabItem(
    private val items: List<Any>,
    private val vm: AppVM,
    private val liveList: List<Live>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i] as Live
        val liveMod = Modifier.fillMaxWidth().padding(horizontal=12.dp, vertical=2.dp)
        // indexOf runs on each tap and returns -1 if c is not in liveList; playLive gets that
        // value unchanged.
        val liveAction = remember(vm, liveList, c) {
            { vm.playLive(liveList, liveList.indexOf(c)) }
        }
        FocusBox(modifier=liveMod, onClick=liveAction) {
            Text(c.name, Modifier.fillMaxWidth().background(Surface1).padding(14.dp))
        }
    }
}
