/*
 * Draws grid tile i at a fixed size, 136×92 dp on TV and 108×84 dp otherwise; clicking pushes a
 * Section route built from the tile's tab and mode onto vm. Focus is requested only on TV.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MainScreenTileItem(
  private val items: List<Tile>,
  private val tv: Boolean,
  private val vm: AppVM
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable override fun invoke(scope: LazyItemScope, i: Int) {
    val tile = items[i]
    TileView(tile, Modifier.width(if (tv) 136.dp else 108.dp).height(if (tv) 92.dp else 84.dp), requestFocus = tv && tile == tiles[0], onClick = { vm.push(Route.Section(tile.tab, tile.mode)) })
  }
}
