package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Botón del panel del player: texto y acción; el primero toma el foco. */
internal class PlayerItemContent(private val items: List<Pair<String, () -> Unit>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val btn = items[i]
        KcButton(btn.first, Modifier.fillMaxWidth(), primary = false, autoFocus = i == 0, onClick = btn.second)
    }
}
