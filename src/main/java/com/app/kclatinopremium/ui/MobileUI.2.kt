package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val MBg = Color(0xFF14161D)
internal val MAccent = Color(0xFFDC4800)

@Composable
private fun MHome(vm: AppVM) {
    // Only allowed categories, at most 10, become extra tabs. While loading or on error the list
    // is empty, so just the three fixed tabs show.
    val cats = rememberLoad("mcats") { vm.api.categories("vod") }.state.let { s ->
        (s as? UiState.Ok)?.v.orEmpty().filter { vm.catAllowed(it) }.take(10)
    }
    // Tab order is fixed: indices 0–2 are the built-in tabs, and category n sits at index n + 3.
    // The content switch below relies on this order.
    val tabs = listOf("Recomendado", "Películas", "Series") + cats.map { it.name }
    // The index is saved across recreation, so a restored value can exceed the current tab count,
    // e.g. 5 while the categories are still loading.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        // cabecera: logo + buscador (al tocar abre la sección Buscar) + filtro
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Nova TV", color = MAccent, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
            Spacer(Modifier.width(10.dp))
            FocusBox(
                Modifier.weight(1f),
                RoundedCornerShape(50),
                bg = surface2,
                onClick = { vm.push(Route.Section(Tab.Search)) }
            ) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Search, null, tint = TextDim, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Buscar", color = TextDim, fontSize = 14.sp)
                }
            }
            IconButton(onClick = { vm.push(Route.Section(Tab.Movies, "filter")) }) {
                Icon(Icons.Outlined.Tune, "Filtrar", tint = Color.White)
            }
        }
        // aviso de vencimiento (solo con 7 días o menos)
        vm.daysLeft()?.let { d ->
            if (d <= 7) Text(
                if (d < 0) "⚠ Tu cuenta ya venció. Contacta a tu distribuidor." else "⚠ Tu cuenta vence en $d día(s).",
                Modifier.fillMaxWidth().background(MAccent).padding(horizontal = 14.dp, vertical = 4.dp),
                color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
        }
        // avisos (banner móvil)
        Ticker(vm.info?.announcements?.joinToString("      •      ") ?: "")
        // Clamping keeps the row valid for a stale index: 5 with three tabs selects 2. The three
        // fixed tabs mean lastIndex is never below 2, so coerceIn always has a valid range.
        ScrollableTabRow(
            selectedTabIndex = tab.coerceIn(0, tabs.lastIndex),
            containerColor = MBg, contentColor = MAccent, edgePadding = 8.dp,
            divider = {}
        ) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = i == tab, onClick = { tab = i }, text = {
                    Box(
                        Modifier.padding(horizontal = 14.dp, vertical = 10.dp).clip(RoundedCornerShape(50))
                            .then(if (i == tab) Modifier.border(1.dp, MAccent, RoundedCornerShape(50)) else Modifier)
                            .background(if (i == tab) MAccent else surface2)
                            .padding(horizontal = 12.dp, vertical = 5.dp)
                    ) { Text(t, color = if (i == tab) Color.Black else Color.White, fontWeight = if (i == tab) FontWeight.Bold else FontWeight.Normal) }
                })
            }
        }
        // contenido de la pestaña seleccionada
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // For an index past the loaded categories, getOrNull returns null and the content area
            // stays empty.
            when {
                tab == 0 -> MRecommended(vm)
                // Distinct keys give each tab, and each category by its id, its own MediaTab state
                // instead of reusing the previous tab's state.
                tab == 1 -> key("vod") { MediaTab(vm, "vod") }
                tab == 2 -> key("series") { MediaTab(vm, "series") }
                else -> cats.getOrNull(tab - 3)?.let { c -> key(c.id) { MediaTab(vm, "vod", c.id, topChrome = false) } }
            }
        }
    }
}
