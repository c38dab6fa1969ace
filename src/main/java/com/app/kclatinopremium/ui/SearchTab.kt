/*
 * Searches channels, movies and series as the user types, and shows the matches in one scrolling
 * column. The query drives rememberLoad, and its result is filtered by vm.nameAllowed before the
 * screen chooses between a no-results message and the list.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.kclatinopremium.Live
import kotlinx.coroutines.delay

@Composable
fun SearchTab(vm: AppVM) {
    // Saveable, so the query survives configuration changes.
    var q by rememberSaveable { mutableStateOf("") }
    // Each keystroke restarts the load, so the search runs once typing pauses for 400 ms.
    val res = rememberLoad(q) { if (q.isBlank()) null else { delay(400); vm.api.search(q.trim()) } }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(12.dp), singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, null) }, placeholder = { Text("Canales, películas o series") })
        res.Content { r ->
            if (r == null) return@Content
            val live = r.live.filter { vm.nameAllowed(it.name) }
            val vod = r.vod.filter { vm.nameAllowed(it.name) }
            val series = r.series.filter { vm.nameAllowed(it.name) }
            // The no-results message needs all three filtered lists to be empty.
            if (live.isEmpty() && vod.isEmpty() && series.isEmpty())
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Sin resultados para «${q.trim()}».", color = TextDim) }
            else LazyColumn(Modifier.fillMaxSize()) {
                // The Canales header appears only when there are channel matches; the rows below
                // it are keyed by channel id.
                if (live.isNotEmpty()) item { Text("Canales", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
                items(live.size, key = SearchTabKey({ (it as Live).id }, live), contentType = SearchTabContentType(SearchTabDefaultKey, live), itemContent = { SearchTabItem(live, vm, live)(this, it) })
                // The movie and series rows are added even when their lists are empty; a choice
                // opens through vm.open.
                item { PosterRow("Películas", vod) { vm.open(it) } }
                item { PosterRow("Series", series) { vm.open(it) } }
            }
        }
    }
}
