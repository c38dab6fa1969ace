/*
 * Shows a 16:9 live-channel player inline, or a prompt to pick a channel when `live` is null. For
 * each channel id it builds an ExoPlayer and passes it, with the channel and the error flag, to
 * `liveInlineEffect` inside a `DisposableEffect`. If settings allow, it also fetches that
 * channel's guide entries from `vm.api`. A bottom overlay shows the channel number and name, the
 * current and next programme, and guide and fullscreen buttons. The overlay hides itself after 4.5
 * s and a tap toggles it.
 */
package com.app.kclatinopremium.ui

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.app.kclatinopremium.Epg
import com.app.kclatinopremium.Live
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

// --------------------------------------------------------------------------------------
// Mini-reproductor EN DIRECTO inline (16:9) con superposición.
//   - Se auto-oculta tras unos segundos; tocando el vídeo vuelve a salir con el número
//     y nombre del canal, la programación y los botones de guía y pantalla completa.
// --------------------------------------------------------------------------------------
@OptIn(UnstableApi::class)
@Composable
internal fun LiveInline(
    vm: AppVM,
    live: Live?,
    onGuide: () -> Unit,
    onFull: () -> Unit
) {
    val context = LocalContext.current
    // These states are keyed on `live?.id`, so switching channel shows the overlay again, clears
    // the error flag and empties the guide list.
    var overlay by remember(live?.id) { mutableStateOf(true) }
    // Kept as a `MutableState` holder rather than a delegated var, so the holder itself can be
    // handed to `liveInlineEffect` below.
    val error = remember(live?.id) { mutableStateOf(false) }
    var epg by remember(live?.id) { mutableStateOf<List<Epg>>(emptyList()) }

    // Auto-ocultado tras 4.5s
    LaunchedEffect(live?.id, overlay) {
        // Because `overlay` is also a key, each time it turns true (first show or a tap) the 4.5 s
        // timer starts again. When it turns false the effect restarts and does nothing.
        if (overlay) { kotlinx.coroutines.delay(4500); overlay = false }
    }

    // Carga de programación (si está desactivada en Ajustes, queda vacía)
    LaunchedEffect(live?.id) {
        epg = emptyList()
        // With no channel or the guide turned off, the list stays empty and the overlay shows "Sin
        // información de programación".
        if (live == null || !vm.settings.isEpg) return@LaunchedEffect
        // `CancellationException` is rethrown so a channel change or leaving composition still
        // cancels the coroutine. Any other failure gives an empty guide instead of a crash.
        epg = try { vm.api.epg(live.id) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }

    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black)
    ) {
        if (live == null) {
            Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Filled.LiveTv, null, tint = TextDim, modifier = Modifier.size(36.dp))
                Text("Elige un canal de la lista", color = TextDim, fontSize = 13.sp)
            }
        } else {
            // Remembered per channel id, so each new channel gets a new player instance. Its HTTP
            // source follows redirects between http and https and sends a fixed user agent.
            val player = remember(live.id) {
                val dsf = DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setUserAgent("KCLatinoPremium/1.0")
                ExoPlayer.Builder(context)
                    .setMediaSourceFactory(DefaultMediaSourceFactory(dsf))
                    .build()
            }
            // Keyed on the same id as `player`, so each effect is paired with the player built for
            // that channel.
            DisposableEffect(live.id) { liveInlineEffect(player, live, error, this) }
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // `useController` is off because the overlay below supplies the controls.
                        // `keepScreenOn` stops the display sleeping while the view is shown.
                        this.player = player
                        useController = false
                        keepScreenOn = true
                    }
                },
                // The view is built once: a new channel's player is handed to it here.
                update = { it.player = player },
                modifier = Modifier.fillMaxSize()
            )
            // Tap para alternar overlay
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures(onTap = { overlay = !overlay }) }
            )
            // The error message is drawn above both the video and the tap layer.
            if (error.value) {
                Text(
                    "No se pudo reproducir. Prueba otro canal.",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0xAA000000), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    fontSize = 13.sp
                )
            }

            // Overlay inferior
            if (overlay) {
                // The current time is in epoch seconds, the same unit as the guide's `start` and
                // `end`. For example, with now = 1500, an entry from 1000 to 2800 is picked as
                // current.
                val now = System.currentTimeMillis() / 1000L
                // If no entry covers the current time, the first entry in the list is shown
                // instead, even if it is already over or not yet started.
                val referencia = epg.firstOrNull { it.start <= now && now < it.end } ?: epg.firstOrNull()
                // The next programme is the first entry in list order that starts at or after the
                // current one ends. In the example above, an entry starting at 2800 qualifies.
                val siguiente = referencia?.let { cur -> epg.firstOrNull { it.start >= cur.end } }

                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD000000))))
                        .padding(10.dp)
                ) {
                    // Fila: número + nombre + botones de guía y pantalla completa
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${live.number}", color = MAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        // `weight(1f)` lets the name take the leftover width, so the two buttons
                        // stay at the right edge and a long name is cut with an ellipsis.
                        Text(
                            live.name,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(onClick = onGuide, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Filled.GridView, "Guía", tint = Color.White)
                        }
                        IconButton(onClick = onFull, modifier = Modifier.size(34.dp)) {
                            Icon(Icons.Filled.Fullscreen, "Pantalla completa", tint = Color.White)
                        }
                    }
                    // Times are formatted in the device's default locale and time zone. A new
                    // formatter is made on each recomposition while the overlay is visible.
                    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                    val ahoraTxt = if (referencia == null) {
                        "Sin información de programación"
                    } else {
                        // The guide times are in seconds, so they are multiplied by 1000 to get
                        // the milliseconds that `Date` expects.
                        val desde = fmt.format(Date(referencia.start * 1000))
                        val hasta = fmt.format(Date(referencia.end * 1000))
                        "Ahora: ${referencia.title} ($desde-$hasta)"
                    }
                    Text(ahoraTxt, color = TextDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The "Después" line appears only when a following entry was found.
                    siguiente?.let {
                        Text("Después: ${it.title}", color = TextDim, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }

            }
        }
    }
}
