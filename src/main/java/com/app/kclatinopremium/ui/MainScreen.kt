package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The TV main screen's sections, in the order of the tile row.
val tiles = listOf(
    Tile(Tab.Home.label, Tab.Home.icon, listOf(Color(0xFFFF8A00), Color(0xFFE65100)), Tab.Home),
    Tile(Tab.Live.label, Tab.Live.icon, listOf(Color(0xFFE53935), Color(0xFF8E0000)), Tab.Live),
    Tile("24/7", Icons.Filled.AllInclusive, listOf(Color(0xFF8E24AA), Color(0xFF4A148C)), Tab.Live, "247"),
    Tile(Tab.Movies.label, Tab.Movies.icon, listOf(Color(0xFF1E88E5), Color(0xFF0D47A1)), Tab.Movies),
    Tile(Tab.Series.label, Tab.Series.icon, listOf(Color(0xFF00897B), Color(0xFF004D40)), Tab.Series),
    Tile(Tab.Search.label, Tab.Search.icon, listOf(Color(0xFF546E7A), Color(0xFF263238)), Tab.Search),
    Tile(Tab.MyList.label, Tab.MyList.icon, listOf(Color(0xFFD81B60), Color(0xFF880E4F)), Tab.MyList, "fav"),
    Tile(Tab.Settings.label, Tab.Settings.icon, listOf(Color(0xFF6D4C41), Color(0xFF3E2723)), Tab.Settings),
)

@Composable
fun MainScreen(vm: AppVM) {
    val tv = LocalIsTv.current
    if (!tv) { MobileMain(vm); return }
    Column(Modifier.fillMaxSize()) {
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(tiles.size, key = MainScreenItemKey({ (it as Tile).label }, tiles), contentType = MainScreenItemContentType(MainScreenNoType, tiles),
                itemContent = { MainScreenTileItem(tiles, tv, vm)(this, it) })
        }
        Box(Modifier.weight(1f)) { HomeTab(vm) }
    }
}

@Composable
fun TileView(tile: Tile, modifier: Modifier, requestFocus: Boolean, onClick: () -> Unit) {
    FocusBox(modifier, focusScale = 1.06f, autoFocus = requestFocus, onClick = onClick) {
        Column(Modifier.fillMaxSize().background(Brush.linearGradient(tile.colors)).padding(8.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(tile.icon, null, Modifier.size(30.dp), tint = Color.White)
            Text(tile.label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
