package com.app.kclatinopremium.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.kclatinopremium.Cat

@Composable
private fun MMovies(vm: AppVM) {
    Column(Modifier.fillMaxSize()) {
        Text("Películas", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp))
        // The weight gives the tab all the height left under the title.
        Box(Modifier.weight(1f)) { MediaTab(vm, "vod") }
    }
}

@Composable
private fun MSeries(vm: AppVM) {
    Column(Modifier.fillMaxSize()) {
        Text("Series", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp))
        Box(Modifier.weight(1f)) { MediaTab(vm, "series") }
    }
}

@Composable
private fun MLive(vm: AppVM) {
    // The loader is remembered per vm so recomposition passes the same lambda instead of a new one
    // each time. It fetches categories first, then channels, and returns them as a pair that is
    // unpacked below.
    val load = rememberLoad("mlive", remember(vm) { suspend { val cats = vm.api.liveCategories(); val ch = vm.liveChannels(); cats to ch } })
    Content(load) { (cats, channels) ->
        Column(Modifier.fillMaxSize()) {
            // This starts as null. Chips only ever set a category; nothing in this screen sets it
            // back to null.
            var cat by remember { mutableStateOf<Cat?>(null) }
            // A null category means no filter, so every channel shows. Once a chip is tapped, only
            // channels with that categoryId remain, which may be none.
            val visible = cat?.let { c -> channels.filter { it.categoryId == c.categoryId } } ?: channels
            Text(cat?.name ?: "Canales En Vivo", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp))
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is matched by categoryId rather than by object equality, so a chip
                // stays highlighted even if its Cat is a different instance.
                items(cats) { c -> val sel = cat?.categoryId == c.categoryId; AssistChip(onClick = { cat = c }, label = { Text(c.name) }, colors = AssistChipDefaults.assistChipColors(containerColor = if (sel) Pink else Color.White.copy(alpha = .1f), labelColor = if (sel) Color.Black else Color.White), border = null) }
            }
            Spacer(Modifier.height(8.dp))
            LazyVerticalGrid(GridCells.Fixed(3), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(visible) { ch ->
                    Card(Modifier.clip(RoundedCornerShape(8.dp)).clickable { vm.play(App.live.streamUrl(ch.streamId), ch.name) }, colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = .05f)), shape = RoundedCornerShape(8.dp)) {
                        Column(Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Poster(ch.streamIcon, width = 104.dp, height = 64.dp)
                            Spacer(Modifier.height(4.dp)); Text(ch.name, color = Color.White, fontSize = 10.sp, maxLines = 1, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
