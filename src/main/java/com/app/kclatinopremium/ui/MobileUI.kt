package com.app.kclatinopremium.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fondo oscuro
private val MBg = Color(0xFF14161D)
internal val MAccent = Color(0xFFDC4800)

@Composable
fun MobileMain(vm: AppVM) {
    // rememberSaveable keeps the tab across configuration changes. backTime uses plain remember,
    // so the exit timer resets on recreation.
    var tab        by rememberSaveable { mutableStateOf(MTab.Home) }
    val backTime   = remember { mutableLongStateOf(0L) }
    val activity   = androidx.compose.ui.platform.LocalContext.current as? android.app.Activity

    // Atrás: vuelve a Inicio; en Inicio, una segunda pulsación en menos de 2 s cierra la app
    BackHandler {
        // Back on any other tab only returns to Home and never touches the exit timer.
        if (tab != MTab.Home) {
            tab = MTab.Home
        } else {
            val now = System.currentTimeMillis()
            // backTime starts at 0, so the first press on Home never exits and only arms the
            // timer. With a press at t, a second press at t+1500 ms exits, but one at t+2500 ms
            // arms it again.
            if (now - backTime.longValue < 2000L) {
                // If the context is not an Activity, the second press does nothing.
                activity?.finish()
            } else {
                backTime.longValue = now
                vm.setToast("Pulsa de nuevo para salir")
            }
        }
    }

    Column(Modifier.fillMaxSize().background(MBg)) {
        // weight(1f) gives the tab content all the height the navigation bar leaves.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                MTab.Home   -> MHome(vm)
                MTab.Live   -> MLive(vm)
                MTab.Movies -> MMovies(vm)
                MTab.Series -> MSeries(vm)
                MTab.Me     -> MMe(vm)
            }
        }
        NavigationBar(
            containerColor = Color(0xFF0E1015),
            tonalElevation = 0.dp
        ) {
            // There is one bar item per MTab entry, in declaration order.
            MTab.entries.forEach { t ->
                NavigationBarItem(
                    selected = tab == t,
                    onClick = { tab = t },
                    icon  = { Icon(t.icon, t.label) },
                    label = { Text(t.label, fontSize = 11.sp) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor   = MAccent,
                        selectedTextColor   = MAccent,
                        indicatorColor      = Surface2,
                        unselectedIconColor = TextDim,
                        unselectedTextColor = TextDim
                    )
                )
            }
        }
    }
}

/* =========================================================
 * CINEMA — channel list
 * ========================================================= */

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MCinemaList(vm: AppVM, onBack: () -> Unit) {
    val name  = vm.cinemaListName
    val items = vm.cinemaItems
    val state = rememberLazyListState()
    // While loading, a placeholder replaces the list, and the remembered scroll state survives
    // until the list returns.
    if (vm.cinemaLoading) LoadingList("LISTA DE CINE")
    else LazyColumn(Modifier.fillMaxSize(), state = state) {
        stickyHeader {
            // The opaque background keeps rows scrolling under the sticky header from showing
            // through.
            Row(Modifier.fillMaxWidth().background(MBg)
                .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, "Atrás", tint = TextPrimary)
                }
                Column(Modifier.weight(1f)) {
                    Text(name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1)
                    Text("${items.size} elementos", color = TextDim, fontSize = 10.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
        // Rows are keyed by url, and Compose requires these keys to be unique within the list.
        items(items.size, key = { items[it].url }) { i ->
            val isSeasonHeader = !items[i].year.isNullOrEmpty() && items[i].tag == null
            if (isSeasonHeader) {
                Text(items[i].title,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .clickable {
                            vm.playCinemaItem(title = items[i].title, url = items[i].url)
                        })
            } else {
            ListRowCard(
                title    = items[i].title,
                logoUrl  = items[i].group.ifEmpty { items[i].logo },
                fallback = items[i].title,
                onClick  = {
                    vm.playCinemaItem(title = items[i].title, url = items[i].url)
                }
            )
            }
        }
    }
}

/* =========================================================
 * SERIES season selector + episode list
 * ========================================================= */

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MSeriesSeason(vm: AppVM) {
    val seasons = vm.mSeries.keys.toList()
    // This is empty when no season is selected or the key has no entry.
    val s2 = vm.mSeries[vm.selSeason] ?: emptyList()
    val state = rememberLazyListState()
    SubHeader(vm.selSeries?.title ?: "", "${seasons.size} temporada(s)",
        onBack = { vm.selSeries = null; vm.selSeason = null }, state = state)
    LocationEdgeEffects(state)
    if (vm.selSeason == null) {
        LazyColumn(Modifier.fillMaxSize(), state = state) {
            items(seasons.size) { i ->
                val key = seasons[i]
                ListRowCard("Temporada $key", null, "S$key") {
                    // prevSection is recorded before the season changes, so the previous section
                    // stays available.
                    vm.prevSection = vm.section; vm.selSeason = key
                }
            }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize(), state = state) {
            stickyHeader {
                Row(Modifier.fillMaxWidth().background(MBg)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { vm.selSeason = null }) {
                        Text("🔀 Temporadas", color = MAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text("Temporada ${vm.selSeason}", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1)
                }
            }
            items(s2.size) { i ->
                ListRowCard(s2[i].title, s2[i].logo, s2[i].title) {
                    LastWatched.setSeries(
                        ctx = vm.ctx, seriesName = vm.selSeries?.title ?: "",
                        season = s2[i].season ?: 1, episode = s2[i].episode ?: 1,
                        epTitle = vm.selSeries?.title ?: ""
                    )
                    vm.prevSection = vm.section
                    // The episode list is passed through dedupByUrl before playback starts at
                    // index i.
                    vm.pickPlay(s2[i].title, dedupByUrl(s2.map { Triple(it.url,it.title,it.logo) }), i)
                }
            }
        }
    }
}

/* =========================================================
 * Genres
 * ========================================================= */

@Composable
internal fun MGenres(vm: AppVM, onBack: () -> Unit) {
    // Any section other than SERIES is titled "Cine".
    val title = if (vm.section == Section.SERIES) "Series" else "Cine"
    SubHeader(title, "${vm.genres.size} géneros", onBack = onBack)
    LazyColumn(Modifier.fillMaxSize()) {
        items(vm.genres.size) { i ->
            ListRowCard(vm.genres[i], null, vm.genres[i]) { vm.pickGenre(vm.genres[i]) }
        }
    }
}
