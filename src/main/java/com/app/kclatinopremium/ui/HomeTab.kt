package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.Media
import com.app.kclatinopremium.Saved
import kotlinx.coroutines.delay

@Composable
fun HomeTab(vm: AppVM) {
    rememberLoad("home") { vm.api.home() }.Content { h ->
        val cont = h.cont.filter { vm.nameAllowed(it.name) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            if (cont.isNotEmpty()) item {
                Column(Modifier.padding(vertical = 8.dp)) {
                    Text("Continuar viendo", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(cont.size, key = HomeTabKeyFunction({ (it as Saved).type + it.id }, cont), contentType = HomeTabContentTypeFunction(HomeTabNullContentType, cont),
                            itemContent = { HomeTabItemContent(cont, vm)(this, it) })
                    }
                }
            }
            item { PosterRow("Películas recientes", h.movies.filter { vm.nameAllowed(it.name) }) { vm.open(it) } }
            item { PosterRow("Series recientes", h.series.filter { vm.nameAllowed(it.name) }) { vm.open(it) } }
        }
    }
}

// Featured titles, one at a time, moving on every 5 s; a tap opens the one shown.
@Composable
fun Banner(vm: AppVM, items: List<Media>, modifier: Modifier) {
    if (items.isEmpty()) return
    var i by remember { mutableIntStateOf(0) }
    LaunchedEffect(items) { while (true) { delay(5000); i = (i + 1) % items.size } }
    val m = items[i % items.size]
    FocusBox(modifier, bg = Surface2, onClick = { vm.open(m) }) {
        AsyncImage(m.icon, m.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        Text(m.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000)))).padding(14.dp))
    }
}
