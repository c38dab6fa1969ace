/*
 * Renders the movie and series detail screens, each of which loads the item's info together with
 * its saved watch history, then draws it inside a shared frame with a backdrop and poster, laid
 * out differently for TV and phone. Saved progress counts as "in progress" when it is past 15
 * seconds and under 95% of a known duration. For a movie, that choice decides between resuming and
 * playing from zero. For a series, it picks which episode the main button opens. playSeriesEpisode
 * always sends the whole flattened episode list to the Player route, with only the chosen episode
 * carrying a start position.
 */
package com.app.kclatinopremium.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.app.kclatinopremium.Episode
import com.app.kclatinopremium.Saved
import java.util.concurrent.CancellationException

/**
 * Whole seconds are split into hours, minutes and seconds, with the hour field shown only from one
 * hour up: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "1:05".
 */
fun formatTime(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    else String.format("%d:%02d", s / 60, s % 60)
}

@Composable
private fun Meta(parts: Array<String>) {
    // Blank parts and the literal "0" are dropped before joining, so ["2020", "", "0", "Drama"]
    // becomes "2020  •  Drama"; if nothing is left, no Text is emitted at all.
    val line = parts.filter { it.isNotBlank() && it != "0" }.joinToString("  •  ")
    if (line.isNotBlank()) Text(line, color = textDim, fontSize = 13.sp)
}

/** Cabecera compartida: backdrop + póster a la izquierda (TV) o arriba (móvil). */
@Composable
private fun DetailFrame(backdrop: String, poster: String, content: @Composable ColumnScope.() -> Unit) {
    // On TV the poster sits in a fixed-width left column and only the content column scrolls; on
    // phone the poster, spacer and content all scroll together as one column.
    val isTv = LocalIsTv.current
    Box(Modifier.fillMaxSize()) {
        if (backdrop.isNotBlank())
            // The backdrop fills the whole box behind the layout at 22% opacity, and it is skipped
            // when the URL is blank.
            AsyncImage(backdrop, null, Modifier.fillMaxSize().alpha(0.22f), contentScale = ContentScale.Crop)
        if (isTv) {
            Row(Modifier.fillMaxSize().padding(32.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                DetailPoster(poster, Modifier.width(220.dp))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { content() }
            }
        } else {
            Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
                DetailPoster(poster, Modifier.width(160.dp).align(Alignment.CenterHorizontally))
                Spacer(Modifier.height(14.dp))
                content()
            }
        }
    }
}

@Composable
private fun DetailPoster(url: String, modifier: Modifier) {
    // The box keeps a 2:3 shape and a surface2 background, so a blank URL still leaves a
    // placeholder of the same size.
    Box(modifier.aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)).background(surface2)) {
        if (url.isNotBlank()) AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

@Composable
fun VodDetailScreen(vm: AppVM, r: Route.VodDetail) {
    val ctx = LocalContext.current
    // The load is keyed on r.id. A history failure only costs the resume option (saved becomes
    // null), but CancellationException is rethrown first so that coroutine cancellation is not
    // swallowed by the generic catch.
    val st = rememberLoad(r.id) {
        val info = vm.api.vodInfo(r.id)
        val saved = try { vm.api.history("vod").find { it.id == r.id } } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        Pair(info, saved)
    }
    st.Content { (info, saved) ->
        val title = info.name.ifBlank { r.name }
        val poster = info.poster.ifBlank { r.icon }
        // "Continuar" si hay progreso guardado y no está completa.
        val resumable = saved != null && saved.progress > 15_000 && saved.duration > 0 &&
            saved.progress < saved.duration * 0.95
        // Example of the resume rule: progress 60,000 with duration 6,000,000 is resumable because
        // 60,000 is under 5,700,000. Progress 5,800,000 is not, so the main button plays from
        // zero.
        DetailFrame(info.backdrop, poster) {
            Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Meta(arrayOf(info.year, if (info.rating.isBlank()) "" else "★ ${info.rating}", info.duration, info.genre))
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Botón principal: Continuar (si corresponde) o Reproducir.
                KcButton(
                    if (resumable) "Continuar (${formatTime(saved!!.progress)})" else "▶ Reproducir",
                    primary = true,
                    onClick = {
                        val progress = if (resumable) saved!!.progress else 0L
                        vm.push(Route.Player(listOf(PlayItem(title, info.url, "vod", info.id, poster, startMs = progress)), 0, false))
                    },
                )
                // Si hay progreso, ofrecer también empezar de 0.
                if (resumable) KcButton("Desde el inicio",
                    onClick = { vm.push(Route.Player(listOf(PlayItem(title, info.url, "vod", info.id, poster)), 0, false)) })
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The favourite flag is read during composition, and the label reflects it on each
                // recomposition.
                val fav = vm.isFav("vod", info.id)
                KcButton(if (fav) "★ En favoritos" else "☆ Favorito",
                    onClick = { vm.toggleFav("vod", info.id, title, poster) })
                // Tráiler: id de YouTube o URL completa.
                if (info.trailer.isNotBlank())
                    // The trailer value is used as-is when it starts with "http"; otherwise it is
                    // treated as a YouTube video id and appended to the watch URL.
                    KcButton("Tráiler", onClick = {
                        val u = if (info.trailer.startsWith("http")) info.trailer
                            else "https://www.youtube.com/watch?v=${info.trailer}"
                        openUrl(ctx, u)
                    })
            }
            Spacer(Modifier.height(16.dp))
            PlotText(info.plot, info.name)
            if (info.cast.isNotBlank()) { Spacer(Modifier.height(10.dp)); Text("Reparto: ${info.cast}", color = textDim, fontSize = 13.sp) }
            if (info.director.isNotBlank()) Text("Dirección: ${info.director}", color = textDim, fontSize = 13.sp)

            // Similares, filtrados con nameAllowed.
            val rec = (rememberLoad("rec${info.id}", DetailScreensVodRecommend(vm, info)).state as? UiState.Ok)?.v?.filter { m -> vm.nameAllowed(m.name) }
            rec?.let { PosterRow("Similares", rec, onClick = { vm.open(it) }) }
            Spacer(Modifier.height(20.dp))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SeriesDetailScreen(vm: AppVM, r: Route.SeriesDetail) {
    // A history failure yields an empty list, so the screen behaves as if nothing was watched.
    // History entries match this series when parentId equals r.id converted to a string.
    val st = rememberLoad(r.id) {
        val info = vm.api.seriesInfo(r.id)
        // Progreso guardado de los episodios de esta serie (parentId = id de la serie).
        val series = try { vm.api.history("series").filter { it.parentId == r.id.toString() } } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        Pair(info, series)
    }
    st.Content { (info, savedSeries) ->
        val title = info.name.ifBlank { r.name }
        val poster = info.poster.ifBlank { r.icon }
        // This holds an index into info.seasons, not the season number shown on the chip.
        var season by remember { mutableIntStateOf(0) }

        // Todos los episodios planos (temporada + ep) en orden, para el reproductor.
        val flat = info.seasons.flatMap { s -> s.episodes.map { s.season to it } }
        fun epSaved(id: Int): Saved? = savedSeries.find { it.id == id }
        // Episodio a abrir: el primero del historial que pertenece a la serie; si sigue en
        // curso se continúa, si no se pasa al siguiente (o se repite si era el último).
        // Sin historial, el primero.
        val lastSv = savedSeries.firstOrNull { sv -> flat.any { it.second.id == sv.id } }
        val lastIdx = if (lastSv != null) flat.indexOfFirst { it.second.id == lastSv.id } else -1
        val lastInProgress = lastSv != null && lastSv.progress > 15_000 && lastSv.duration > 0 &&
            lastSv.progress < lastSv.duration * 0.95
        // Example with ten episodes: with no history, flat[0] is picked. If index 3 is in
        // progress, flat[3] is picked. If index 3 is finished, flat[4] is picked. If index 9 is
        // finished, there is no index 10, so flat[9] is picked again. pick is null only when flat
        // is empty.
        val pick: Pair<Int, Episode>? = when {
            lastIdx < 0 -> flat.firstOrNull()
            lastInProgress -> flat[lastIdx]                       // seguir viendo donde quedó
            else -> flat.getOrNull(lastIdx + 1) ?: flat[lastIdx]  // siguiente; si fue el último, repetir
        }

        DetailFrame(info.backdrop, poster) {
            Text(title, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Meta(arrayOf(info.year, if (info.rating.isBlank()) "" else "★ ${info.rating}", info.genre, "${info.seasons.size} temporada(s)"))
            Spacer(Modifier.height(10.dp))
            val isFav = vm.isFav("series", info.id)
            // With no episodes at all, only the favourite button is shown, and it becomes the
            // primary button.
            if (pick != null) {
                FlowRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // This uses the season number and episode number, not list indices, for
                    // example "T2 E5".
                    val tag = "T${pick.first} E${pick.second.number}"
                    val resumable = lastInProgress
                    // "Siguiente" si ya hay algo visto y toca el siguiente ep; "Continuar" si
                    // resume el mismo ep; "Reproducir" si arranca desde cero.
                    val label = when {
                        // resumable is true only when lastSv is non-null, and the label shows that
                        // episode's saved position.
                        resumable -> "▶ Continuar $tag (${formatTime(lastSv!!.progress)})"
                        lastIdx >= 0 -> "▶ Siguiente $tag"
                        else -> "▶ Reproducir $tag"
                    }
                    // Retoma con el tiempo guardado del episodio a abrir.
                    KcButton(label, primary = true, onClick = {
                        playSeriesEpisode(flat, vm, title, poster, r, savedSeries, pick.second, resume = resumable)
                    })
                    // The restart button appears only when some history entry matched. It always
                    // opens the very first flattened episode with no resume.
                    if (lastIdx >= 0 || resumable)
                        flat.firstOrNull()?.let { f -> KcButton("Desde el inicio", onClick = {
                            playSeriesEpisode(flat, vm, title, poster, r, savedSeries, f.second, resume = false)
                        }) }
                    KcButton(if (isFav) "★ En favoritos" else "☆ Favorito",
                        onClick = { vm.toggleFav("series", info.id, title, poster) })
                }
            } else {
                KcButton(if (isFav) "★ En favoritos" else "☆ Favorito", primary = true,
                    onClick = { vm.toggleFav("series", info.id, title, poster) })
            }
            if (info.plot.isNotBlank()) { Spacer(Modifier.height(10.dp)); PlotText(info.plot, title) }

            Spacer(Modifier.height(14.dp))
            // Temporadas
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are selected by position, so seasons are highlighted by index even if
                // their numbers skip values.
                items(info.seasons.size) { i ->
                    Chip("Temporada ${info.seasons[i].season}", i == season, { season = i })
                }
            }
            Spacer(Modifier.height(10.dp))
            // An out-of-range season index, or no seasons at all, gives an empty episode list.
            val eps = info.seasons.getOrNull(season)?.episodes ?: emptyList()
            // Troceado de episodios en rangos de 30; el selector aparece si hay más de uno.
            val chunks = eps.chunked(30)
            // Keyed on season, so switching seasons resets the chunk selector to the first range.
            var chunk by remember(season) { mutableIntStateOf(0) }
            if (chunks.size > 1) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(chunks.size) { i ->
                        Chip("${chunks[i].first().number}-${chunks[i].last().number}", i == chunk, { chunk = i })
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // The chunk index is clamped to the last chunk. With no chunks the bound is coerced to
            // 0, getOrNull returns null, and nothing is listed.
            val show = chunks.getOrNull(chunk.coerceAtMost((chunks.size - 1).coerceAtLeast(0))) ?: emptyList()
            show.forEach { ep ->
                val sv = epSaved(ep.id)
                FocusBox(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    onClick = { playSeriesEpisode(flat, vm, title, poster, r, savedSeries, ep, resume = true) }) {
                    Row(Modifier.fillMaxWidth().background(surface1).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${ep.number}", modifier = Modifier.width(34.dp), color = accent, fontWeight = FontWeight.Bold)
                        Column(Modifier.weight(1f)) {
                            Text(ep.title.ifBlank { "Episodio ${ep.number}" }, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            if (ep.plot.isNotBlank()) Text(ep.plot, color = textDim, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                            // Barra de progreso del episodio si hay progreso guardado.
                            if (sv != null && sv.duration > 0)
                                // The fraction is clamped to 0..1; for example, 30,000 of 60,000
                                // ms draws half a bar.
                                LinearProgressIndicator(progress = { (sv.progress.toFloat() / sv.duration).coerceIn(0f, 1f) },
                                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp), color = accent)
                        }
                        if (ep.duration.isNotBlank()) Text(ep.duration, color = textDim, fontSize = 12.sp,
                            modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
            // This is shown below the empty selectors when the series has no seasons.
            if (info.seasons.isEmpty()) Text("Esta serie aún no tiene episodios.", color = textDim)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Lanza el reproductor con todos los episodios de la serie arrancando en [ep].
 * Si [resume], el episodio de partida retoma donde quedó.
 */
private fun playSeriesEpisode(
    flat: List<Pair<Int, Episode>>, vm: AppVM, serieTitle: String, poster: String,
    r: Route.SeriesDetail, savedSeries: List<Saved>, ep: Episode, resume: Boolean,
) {
    // Every episode of the series becomes a PlayItem, so the player can move between episodes.
    // Only the target episode gets a start position, and only when resume is true; a missing saved
    // entry gives 0. A title looks like "Show  T1 E3 · Pilot", with the " · " part left out when
    // the episode title is blank.
    val items = flat.map { (s, e) ->
        PlayItem(
            title = "$serieTitle  T$s E${e.number}${if (e.title.isBlank()) "" else " · ${e.title}"}",
            url = e.url, type = "series", id = e.id, icon = poster,
            parentId = r.id.toString(),
            startMs = if (e.id == ep.id && resume)
                savedSeries.find { it.id == e.id }?.progress ?: 0L else 0L,
        )
    }
    // If ep is not in flat, indexOfFirst returns -1 and playback starts at index 0.
    val startIdx = flat.indexOfFirst { it.second.id == ep.id }
    vm.push(Route.Player(items, startIdx.coerceAtLeast(0), false))
}

/** Sinopsis con "Ver más" (abre un diálogo con el texto completo). */
@Composable
private fun PlotText(plot: String, title: String) {
    // A blank synopsis draws nothing, including no spacing.
    if (plot.isBlank()) return
    var full by remember { mutableStateOf(false) }
    // The inline text is cut at five lines with an ellipsis.
    Text(plot, fontSize = 14.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
    // "Ver más" depends only on character count (over 240), not on whether the five-line cut
    // actually truncated the text.
    if (plot.length > 240) { Spacer(Modifier.height(6.dp))
        KcButton("Ver más", onClick = { full = true }) }
    // The dialog shows the full synopsis in a scrollable area capped at 380 dp. Both dismissing
    // and "Cerrar" reset the flag, so the dialog can be reopened.
    if (full) AlertDialog(
        onDismissRequest = { full = false },
        confirmButton = { KcButton("Cerrar", primary = true, onClick = { full = false }) },
        title = { Text(title) },
        text = { Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) { Text(plot, fontSize = 15.sp) } },
        containerColor = surface1,
    )
}
