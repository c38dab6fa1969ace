package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.app.kclatinopremium.Cat
import com.app.kclatinopremium.Media
import java.util.Calendar
import java.util.concurrent.CancellationException

private val sorts = listOf("recent" to "Recientes", "rating" to "Mejor valoradas", "name" to "A-Z")

// Loads page+1 with the current filters and appends the allowed titles. When the server has no more
// (an empty page), total becomes what is shown, so titles hidden by the filter do not keep paging.
suspend fun loadNext(items: SnapshotStateList<Media>, vm: AppVM, type: String, busy: MutableState<Boolean>, total: MutableIntState,
                     err: MutableState<String>, cat: MutableState<String>, page: MutableIntState, year: MutableState<String>, sort: MutableState<String>) {
    if (busy.value) return
    busy.value = true
    try {
        val p = vm.api.list(type, cat.value, page.intValue + 1, year = year.value, sort = sort.value)
        items += p.items.filter { m -> vm.nameAllowed(m.name) && items.none { it.id == m.id } }
        total.intValue = if (p.items.isEmpty()) items.size else p.total
        page.intValue++
        err.value = ""
    } catch (e: CancellationException) { throw e } catch (e: Exception) { err.value = e.message ?: "Error" } finally { busy.value = false }
}

@Composable
fun MediaTab(vm: AppVM, type: String, cat: String = "", topChrome: Boolean = true) {
    val tv = LocalIsTv.current
    val items = remember { mutableStateListOf<Media>() }
    val busy = remember { mutableStateOf(false) }
    val total = remember { mutableIntStateOf(0) }
    val err = remember { mutableStateOf("") }
    val catS = remember { mutableStateOf(cat) }
    val page = remember { mutableIntStateOf(0) }
    val year = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf("recent") }
    val grid = rememberLazyGridState()
    // A new category, year or sort starts again from page 1 (cancelling a page still loading); the
    // grid asks for the next page while its end is in view, again after each page or after
    // "Reintentar" clears the error.
    LaunchedEffect(catS.value, year.value, sort.value) {
        items.clear(); page.intValue = 0; total.intValue = 0; err.value = ""
        snapshotFlow {
            val near = grid.layoutInfo.let { (it.visibleItemsInfo.lastOrNull()?.index ?: 0) >= items.size - 12 }
            if (near && !busy.value && err.value.isEmpty() && (page.intValue == 0 || items.size < total.intValue)) page.intValue else -1
        }.collect { if (it >= 0) MediaTabLoadNext(items, vm, type, busy, total, err, catS, page, year, sort)(this) }
    }
    Column(Modifier.fillMaxSize()) {
        if (topChrome) {
            val cats = listOf(Cat("", "Todas")) + ((rememberLoad(type) { vm.api.categories(type) }.state as? UiState.Ok)?.v ?: emptyList()).filter { vm.catAllowed(it) }
            val now = remember { Calendar.getInstance().get(Calendar.YEAR) }
            val years = remember(now) { (now downTo 1950).toList() }
            val pad = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            // The item classes are called, not passed: as an itemContent object they fail at run time
            // (the Compose compiler gives them no Function4 bridge).
            LazyRow(contentPadding = pad, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(cats.size, key = MediaTabCatKeyFunction({ (it as Cat).id }, cats), contentType = MediaTabCatContentTypeFunction(MediaTabCatNullContentType, cats),
                    itemContent = { MediaTabCatItemContent(cats, catS)(this, it) })
            }
            LazyRow(contentPadding = pad, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { Chip("Todos los años", year.value == "") { year.value = "" } }
                items(years.size, key = MediaTabYearKeyFunction({ it as Number }, years), contentType = MediaTabYearContentTypeFunction(MediaTabYearNullContentType, years),
                    itemContent = { MediaTabYearItemContent(years, year)(this, it) })
            }
            LazyRow(contentPadding = pad, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(sorts.size) { i -> Chip(sorts[i].second, sort.value == sorts[i].first) { sort.value = sorts[i].first } }
            }
        }
        if (!busy.value && err.value.isEmpty() && page.intValue > 0 && items.isEmpty())
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No hay títulos con estos filtros.", color = TextDim) }
        else LazyVerticalGrid(GridCells.Adaptive(if (tv) 150.dp else 108.dp), Modifier.fillMaxSize(), grid, PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(items.size, key = MediaTabItemKey({ (it as Media).type + it.id }, items), contentType = MediaTabContentType({ "poster" }, items),
                itemContent = { MediaTabItem(items, vm)(this, it) })
            // One full-width cell after the posters: the error with its retry, or the spinner while a page loads.
            val extra = listOfNotNull(err.value.ifEmpty { null } ?: if (busy.value) "" else null)
            items(extra.size, span = MediaTabGridSpan({ s, _ -> GridItemSpan(s.maxLineSpan) }, extra), contentType = MediaTabContentType(MediaTabExtraNullContentType, extra)) { i ->
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    if (extra[i].isEmpty()) CircularProgressIndicator(color = Accent)
                    else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(extra[i], color = TextDim)
                        KcButton("Reintentar", Modifier.padding(top = 10.dp)) { err.value = "" }
                    }
                }
            }
        }
    }
}
