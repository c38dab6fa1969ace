package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.app.kclatinopremium.Live

// Row content for one channel of the live list; the channel whose id is in selId is highlighted.
internal fun LiveItemContent(
    items: List<Live>,
    vm: AppVM,
    selId: MutableIntState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val ch = items[index]
    val fav = vm.isFav("live", ch.id)
    FocusBox(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            onLongClick = { vm.toggleFav("live", ch.id, ch.name, ch.icon) },
            bg = if (ch.id == selId.intValue) Surface2 else Surface1,
            onClick = {
                selId.intValue = ch.id
                vm.playLive(items, index)
            },
            content = { LiveFocusContent(ch, vm, selId, fav).invoke(this) },
    )
}
