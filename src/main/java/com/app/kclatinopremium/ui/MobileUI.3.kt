package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.kclatinopremium.Media

@Composable
private fun MHome(vm: AppVM) {
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            listOf("Recomendado", "En vivo", "Novelas y series", "Películas", "Búsqueda").forEachIndexed { i, s ->
                Tab(
                    selected = tab == i,
                    onClick = { tab = i },
                    modifier = Modifier.weight(1f),
                    text = {
                        Text(
                            s,
                            color = if (i == tab) Color.White else textDim,
                            fontSize = 14.sp,
                            fontWeight = if (i == tab) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                )
            }
        }
        // The tab index follows the order of the labels above, so reordering that list means
        // reordering these branches too; index 4 and anything else falls through to search.
        when (tab) {
            0 -> MRecommended(vm)
            1 -> MLive(vm)
            2 -> MSeries(vm)
            3 -> MMovies(vm)
            else -> MSearch(vm)
        }
    }
}

@Composable
private fun MRecommended(vm: AppVM) {
    // The hot list is optional: if it fails to load, the section is shown with an empty list.
    val state = rememberLoad("mrec") {
        vm.api.home() to try { vm.api.hot() } catch (e: Exception) { emptyList() }
    }
    // The pair is destructured as (home result, hot list). Featured takes at most 6 movies plus 4
    // series, so up to 10, then drops entries with a blank icon or a disallowed name.
    Content(state) { (h, hot) ->
        val featured = (h.movies.take(6) + h.series.take(4)).filter { it.icon.isNotBlank() && vm.nameAllowed(it.name) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            item { Banner(vm, featured, Modifier.fillMaxWidth().height(190.dp).padding(horizontal = 14.dp, vertical = 6.dp)) }
            // The row is left out entirely when nothing is saved.
            if (h.cont.isNotEmpty()) item {
                // Saved entries are wrapped as Media with empty trailing fields for display only.
                // A click looks the original up again by id and type, so when two saved entries
                // share both, the first one is opened.
                PosterRow("Continuar viendo", h.cont.map { Media(it.type, it.id, it.name, it.icon, "", "") }) { m ->
                    h.cont.first { it.id == m.id && it.type == m.type }.let { vm.openSaved(it) }
                }
            }
            item { PosterRow("Películas recientes", h.movies.filter { vm.nameAllowed(it.name) }) { vm.open(it) } }
            item { PosterRow("Series recientes", h.series.filter { vm.nameAllowed(it.name) }) { vm.open(it) } }
            item { PosterRow("Mejor valoradas", hot.filter { vm.nameAllowed(it.name) }) { vm.open(it) } }
        }
    }
}
