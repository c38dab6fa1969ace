/*
 * Renders one row of a lazy channel list for a given index. It draws the channel's icon, number
 * and name inside a FocusBox. A click starts playback through the view model, and a long click
 * toggles the channel as a "live" favorite. The star's look comes from vm.isFav on each
 * composition, so it reflects whatever state the view model holds when the row recomposes. The
 * channel is looked up in items, while playback is handed list and a position within list.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.Live

class ChannelListItemContent(
    private val items: List<Live>,
    private val vm: AppVM,
    private val list: List<Live>,
    private val tv: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    public override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or get throws
        // IndexOutOfBoundsException.
        val ch: Live = items.get(index)
        val onFav: () -> Unit = { vm.toggleFav("live", ch.id, ch.name, ch.icon) }
        // The position is searched in list, not items, by equality. It picks the first equal entry
        // when there are duplicates and yields -1 when ch is not in list.
        val onPlay: () -> Unit = { vm.playLive(list, list.indexOf(ch)) }
        FocusBox(
            modifier = Modifier.fillMaxWidth(),
            onClick = onPlay,
            onLongClick = onFav,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().background(surface1)
                    .padding(10.dp),
                verticalAlignment = (Alignment.CenterVertically),
            ) {
                Box(
                    modifier = Modifier.size(48.dp).background(surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank icon string skips image loading, so the 48dp box stays a plain
                    // surface2 tile.
                    if (ch.icon.isNotBlank()) {
                        AsyncImage(
                            model = ch.icon,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().padding(4.dp),
                            contentScale = (ContentScale.Fit),
                        )
                    }
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = ch.number.toString(),
                    color = accent,
                    fontSize = 13.sp,
                    modifier = Modifier.width(36.dp),
                )
                // weight(1f) gives the name all width left after the fixed icon, spacer and
                // number, and clips it to one ellipsized line so the star stays in view.
                Text(
                    text = ch.name, maxLines = 1, overflow = (TextOverflow.Ellipsis),
                    modifier = Modifier.weight(1f),
                )
                // The "live" category string must match the one passed to toggleFav for the star
                // to track the toggle.
                val fav: Boolean = vm.isFav("live", ch.id)
                // Off TV, a tappable star toggles the favorite. On TV, only a long press on the
                // FocusBox toggles it, and a star is drawn only when the channel is already a
                // favorite.
                if (!tv) {
                    IconButton(onClick = onFav) {
                        Icon(
                            imageVector = if (fav) {
                                Icons.Filled.Star
                            } else {
                                Icons.Filled.StarBorder
                            },
                            contentDescription = "Favorito",
                            tint = if (fav) {
                                accent
                            } else {
                                textDim
                            },
                        )
                    }
                } else {
                    if (fav) {
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = "Favorito",
                            tint = accent,
                        )
                    }
                }
            }
        }
    }
}
