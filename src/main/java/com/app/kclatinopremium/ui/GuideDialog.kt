package com.app.kclatinopremium.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.app.kclatinopremium.EpgFull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Guía completa del canal por días; los programas archivados ya emitidos se pueden volver a ver. */
@Composable
fun GuideDialog(vm: AppVM, item: PlayItem, onDismiss: () -> Unit, onReplay: (url: String, title: String) -> Unit) {
    val load = rememberLoad(item.id) { vm.api.epgFull(item.id) }
    AlertDialog(onDismiss, confirmButton = {}, dismissButton = { KcButton("Cerrar", primary = false, onClick = onDismiss) },
        title = { Text("Guía · ${item.title}", maxLines = 1, overflow = TextOverflow.Ellipsis) }, containerColor = Surface1,
        text = { Box(Modifier.fillMaxWidth().height(420.dp)) { load.Content { GuideDays(vm, item, it, onReplay) } } })
}

@Composable
private fun GuideDays(vm: AppVM, item: PlayItem, list: List<EpgFull>, onReplay: (String, String) -> Unit) {
    val dayKey = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val dayFmt = remember { SimpleDateFormat("EEE d MMM", Locale.forLanguageTag("es")) }
    val hm = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val days = remember(list) { list.sortedBy { it.start }.groupBy { dayKey.format(Date(it.start * 1000L)) }.toSortedMap() }
    if (days.isEmpty()) { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text("Sin programación disponible.", color = TextDim) }; return }
    val keys = days.keys.toList()
    val sel = remember(days) { mutableIntStateOf(keys.indexOf(dayKey.format(Date())).coerceAtLeast(0)) }
    val progs = days.getValue(keys[sel.intValue])
    val now = System.currentTimeMillis() / 1000L
    val listState = rememberLazyListState()
    LaunchedEffect(progs) { listState.scrollToItem(progs.indexOfFirst { now in it.start until it.end }.coerceAtLeast(0)) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
            items(keys.size, GuideDayKey({ _, k -> k!! }, keys), GuideDayContentType(keys)) {
                GuideDayItem(keys, dayFmt, days, sel).invoke(this, it)
            }
        }
        LazyColumn(Modifier.fillMaxWidth(), listState) {
            items(progs.size, GuideSlotKey({ i, e -> "$i:${(e as EpgFull).start}" }, progs), GuideSlotContentType(progs)) {
                GuideDialogItem(progs, now, onReplay, item, vm, hm).invoke(this, it)
            }
        }
    }
}
