package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class PlayerItemContent(
    private val items: List<Any?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        val changed = changedFlags
        var dirty = changed
        // When the caller has not set these bits, ask the composer whether the scope changed.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Same check for the index.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(i)) 32 else 16
        }
        // Runs the body unless scope and index are both reported unchanged. Otherwise it skips.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            @Suppress("UNCHECKED_CAST")
            val btn = items[i] as Pair<String, () -> Unit>
            // Must stay paired with endReplaceGroup below.
            composer.startReplaceGroup(185013175)
            sourceInformation(composer, "CN(i)*365@20224L67:PlayerScreen.kt#cgsbuw")
            KcButton(
                text = btn.first,
                primary = false,
                selected = i == 0,
                onClick = btn.second,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
