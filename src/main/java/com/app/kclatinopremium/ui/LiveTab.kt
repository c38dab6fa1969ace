/*
 * Shows live channels loaded as a pair of categories and channels, filters them by allowed
 * categories and names, optionally by a 24/7 name match, and then by the current selection. On TV
 * the categories form a 210 dp vertical list beside the channels; elsewhere they form a chip row
 * above them. Both layouts read and write the same saveable selection. Tapping a channel passes
 * the filtered list and that channel's position to playLive, and the star beside it toggles the
 * favourite.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.Live

/**
 * With only247 set, only categories whose names match 24/7 or 24x7 are kept, and the selection
 * then applies within them.
 */
@Composable fun LiveTab(vm: AppVM, only247: Boolean = false) {
    val tv = LocalIsTv.current
    // The loader returns categories and channels together as one pair, which Content hands back as
    // its argument.
    val data = rememberLoad("live") { vm.api.liveCategories() to vm.liveChannels() }
    data.Content {
        val (cats, chans) = it
        // rememberSaveable keeps the choice across recomposition and configuration changes; a
        // category whose id were "" or "fav" would be taken as those filters instead.
        val catSel = rememberSaveable { mutableStateOf("") } // "" = todos, "fav" = favoritos
        // Matches case-insensitively with optional spaces around the slash, so "Cine 24 / 7" and
        // "NEWS 24X7" match, while "24-7" does not.
        val rx24x7 = Regex("""24\s*/\s*7|24x7""", RegexOption.IGNORE_CASE)
        val visibleCats = cats.filter { vm.catAllowed(it) && (!only247 || rx24x7.containsMatchIn(it.name)) }
        // In 24/7 mode with no matching category, a message replaces the whole tab and nothing
        // else is composed.
        if (only247 && visibleCats.isEmpty()) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Aún no hay canales 24/7 en tu lista.", color = TextDim) }; return@Content }
        val visibleIds = visibleCats.map { c -> c.id }.toSet()
        // A channel passes when its name is allowed and its category is visible; if no categories
        // came back at all, the category check passes for every channel. The selection then
        // narrows the result: "" keeps everything, "fav" keeps favourites, and an id such as "5"
        // keeps channels whose categoryId is "5".
        val list = chans.filter { c -> vm.nameAllowed(c.name) && (c.categoryId in visibleIds || cats.isEmpty()) && when (catSel.value) { "" -> true; "fav" -> vm.isFav("live", c.id); else -> c.categoryId == catSel.value } }
        if (tv) Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(210.dp).fillMaxHeight().background(Surface1), contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                item { CatRow("Todos", catSel.value == "") { catSel.value = "" } }
                item { CatRow("★ Favoritos", catSel.value == "fav") { catSel.value = "fav" } }
                items(visibleCats, key = { it.id }) { c -> CatRow(c.name, catSel.value == c.id) { catSel.value = c.id } }
            }
            // Weight lets the channel list take all the width left beside the fixed category
            // column.
            ChannelList(vm, list, Modifier.weight(1f))
        } else Column(Modifier.fillMaxSize()) {
            LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Chip("Todos", catSel.value == "") { catSel.value = "" } }
                item { Chip("★ Favoritos", catSel.value == "fav") { catSel.value = "fav" } }
                items(visibleCats, key = { it.id }) { c -> Chip(c.name, catSel.value == c.id) { catSel.value = c.id } }
            }
            // Here the weight fills the height left below the chip row.
            ChannelList(vm, list, Modifier.weight(1f))
        }
    }
}

/**
 * The selected row shows black text on Accent, the others white on Surface2, and long names are
 * cut to one line with an ellipsis.
 */
@Composable fun CatRow(text: String, selected: Boolean, onClick: () -> Unit) = FocusBox(Modifier.fillMaxWidth(), onClick = onClick) {
    Text(text, color = if (selected) Color.Black else Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().background(if (selected) Accent else Surface2).padding(12.dp))
}

@Composable private fun ChannelList(vm: AppVM, list: List<Live>, modifier: Modifier) {
    // An empty list shows only this message.
    if (list.isEmpty()) { Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No hay canales aquí.", color = TextDim) }; return }
    LazyColumn(modifier.fillMaxHeight(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items(list, key = { it.id }) { c ->
            val fav = vm.isFav("live", c.id)
            // indexOf gives the position of the tapped channel within the same filtered list
            // passed alongside it.
            FocusBox(Modifier.fillMaxWidth(), onClick = { vm.playLive(list, list.indexOf(c)) }) {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Logo del canal (si lo trae); si no, un cuadro simple con la inicial.
                    if (c.icon.isNotBlank()) AsyncImage(c.icon, c.name, contentScale = ContentScale.Inside,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(Surface2))
                    else Box(Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(Surface2), contentAlignment = Alignment.Center) { Text(c.name.take(1).uppercase(), color = Accent, fontWeight = FontWeight.SemiBold, fontSize = 17.sp) }
                    Spacer(Modifier.width(12.dp))
                    // The weight lets the name fill the space between the logo and the star, so a
                    // long name is cut off before the star.
                    Text(c.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // toggleFav saves on the server on every toggle, so the star state persists
                    // without a separate save step.
                    FocusBox(onClick = { vm.toggleFav("live", c.id, c.name, c.icon) }) {
                        // A filled star marks a favourite, an outline star a non-favourite.
                        Text(if (fav) "★" else "☆", color = Accent, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 4.dp))
                    }
                }
            }
        }
    }
}
