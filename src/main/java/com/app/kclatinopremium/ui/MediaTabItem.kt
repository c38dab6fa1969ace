package com.app.kclatinopremium.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.app.kclatinopremium.Media

// Grid cell content: shows the poster of the media at index i.
class MediaTabItem(
    private val items: List<Any?>,
    private val vm: AppVM,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        // Throws if the item at i is not a Media.
        val m = items[i] as Media
        // Builds a new open callback only when vm or m is a different instance. Otherwise Poster
        // gets the same remembered lambda again.
        val onOpen = remember(vm, m) { MediaTabOpenMedia(vm, m) }
        Poster(m, onClick = onOpen)
    }
}
