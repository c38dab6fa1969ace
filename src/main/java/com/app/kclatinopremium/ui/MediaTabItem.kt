package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.app.kclatinopremium.Media

// Grid cell content: shows the poster of the media at index i.
class MediaTabItem(
    private val items: List<Any?>,
    private val vm: AppVM,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        i: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // Bits 6 hold the change state of scope. When it is unknown, ask the composer and record 4
        // for changed or 2 for same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Bits 48 do the same for i: 32 for changed, 16 for same.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(i)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 146, meaning both arguments were
        // reported unchanged.
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1117249557, dirty, -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
            )
        }
        // Throws if the item at i is not a Media.
        val m = items[i] as Media
        val onOpen: () -> Unit
        composer.startReplaceGroup(409597547)
        sourceInformation(composer, "CN(m)*118@6138L14,118@6128L24:MainScreen.kt#cgsbuw")
        sourceInformationMarkerStart(composer, 13213134, "CC(remember):MainScreen.kt#9igjgp")
        // Builds a new open callback only when vm or m is a different instance. Otherwise Poster
        // gets the same remembered lambda again.
        val invalid = composer.changedInstance(vm) or composer.changedInstance(m)
        val value = composer.rememberedValue()
        if (invalid || value == Composer.Companion.Empty) {
            onOpen = MediaTabOpenAction(vm, m)
            composer.updateRememberedValue(onOpen)
        } else {
            onOpen = value as () -> Unit
        }
        sourceInformationMarkerEnd(composer)
        Poster(m, null, null, onOpen, composer, Media.`$stable`, 6)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
