/*
 * Plays a route's list of items in an ExoPlayer, for both live channels and on-demand video, with
 * channel zapping, digit entry, screen locking, gestures and an options panel. PlayerScreen keys
 * everything on the route, so a new route builds a new player. PlayerBody holds the index, dialog,
 * panel, lock and HUD state, and it passes those state objects to the key, tap and drag handlers,
 * which change them from outside. A change of index reloads the media through a LaunchedEffect,
 * and bumps of overlayTick, hud, unlockShow and typed each run a timed effect that later hides or
 * applies them. The track dialogs read the player's current tracks and write overrides through
 * pick.
 */
package com.app.kclatinopremium.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.annotation.OptIn
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.Locale
import kotlinx.coroutines.delay

/** Teclas de dígito (fila superior y teclado numérico) → carácter tecleado. */
internal val digitKeys: Map<Key, Char> =
    listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
        .mapIndexed { i, k -> k to '0' + i }.toMap() +
    listOf(Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5, Key.NumPad6, Key.NumPad7,
        Key.NumPad8, Key.NumPad9).mapIndexed { i, k -> k to '0' + i }.toMap()

/** Cambia de canal d pasos, dando la vuelta en los extremos, y vuelve a mostrar el rótulo. */
internal fun zap(r: Route.Player, index: MutableIntState, overlayTick: MutableIntState, d: Int) {
    val n = r.items.size
    // Kotlin's % keeps the dividend's sign, so n is added back before the second %. With 5 items,
    // index 0 and d = -1: (0 - 1) % 5 = -1, then (-1 + 5) % 5 = 4, the last channel.
    index.intValue = ((index.intValue + d) % n + n) % n
    // Bumping the tick restarts the overlay timer in PlayerBody.
    overlayTick.intValue += 1
}

/**
 * Playback speeds offered in the Velocidad dialog; the current speed is matched by exact value.
 */
private val speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Labels paired with PlayerView resize modes for the Escala dialog.
 */
private val scales = listOf("Ajustar" to AspectRatioFrameLayout.RESIZE_MODE_FIT, "Rellenar" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
    "Zoom" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM)

/** Pistas (grupo, índice) soportadas de un tipo. */
private fun tracksOf(exo: ExoPlayer, type: Int) = exo.currentTracks.groups.filter { it.type == type }
    .flatMap { g -> (0 until g.length).filter { g.isTrackSupported(it) }.map { g to it } }

private fun trackLabel(g: Tracks.Group, i: Int, n: Int): String {
    val f = g.getTrackFormat(i)
    // Prefers the track's own label, then the display name of its language tag (the raw tag when
    // the locale has no name), then a numbered label; n is the 1-based position the caller passes.
    return f.label ?: f.language?.let { Locale.forLanguageTag(it).displayLanguage.ifBlank { it } } ?: "Pista $n"
}

private fun ExoPlayer.pick(type: Int, t: Pair<Tracks.Group, Int>?) {
    // Starting from the current parameters keeps the settings for other track types as they are.
    val b = trackSelectionParameters.buildUpon()
    // Null clears the overrides for the type, so the player chooses automatically. A track first
    // re-enables its type, which undoes the subtitle off setting, and then overrides to that
    // single track. The builder methods change b in place, so the else chain's result need not be
    // kept.
    if (t == null) b.clearOverridesOfType(type) else b.setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(t.first.mediaTrackGroup, t.second))
    trackSelectionParameters = b.build()
}

/**
 * key(r) ties all state remembered below to the route, so opening a different route builds a fresh
 * player and index instead of reusing the old ones.
 */
@Composable
fun PlayerScreen(vm: AppVM, r: Route.Player) = key(r) { PlayerBody(vm, r) }

@OptIn(UnstableApi::class)
@Composable
private fun PlayerBody(vm: AppVM, r: Route.Player) {
    val ctx = LocalContext.current
    val activity = LocalActivity.current
    val live = r.live
    // Position in r.items; every change reloads the media through the index effect further down.
    val index = remember { mutableIntStateOf(r.index) }
    val curItem = remember { derivedStateOf { r.items[index.intValue] } }
    val error = remember { mutableStateOf<String?>(null) }
    // Read at the Quality list and before the dialogs, so a change here makes them reread the
    // player's tracks.
    val tracksVersion = remember { mutableIntStateOf(0) }
    val panel = remember { mutableStateOf(false) }
    val dlg = remember { mutableStateOf(Dlg.None) }
    val typed = remember { mutableStateOf("") }
    val overlayTick = remember { mutableIntStateOf(0) }
    val pv = remember { mutableStateOf<PlayerView?>(null) }
    val locked = remember { mutableStateOf(false) }
    val unlockShow = remember { mutableStateOf(false) }
    val hud = remember { mutableStateOf<String?>(null) }
    var resize by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    var ctlVisible by remember { mutableStateOf(false) }
    var overlay by remember { mutableStateOf(false) }
    var hudText by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val exo = remember {
        // Cross-protocol redirects let a stream move between http and https; the user agent is
        // sent on every request.
        val dsf = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setUserAgent("KCLatinoPremium/1.0")
        ExoPlayer.Builder(ctx).setMediaSourceFactory(DefaultMediaSourceFactory(dsf)).build()
    }
    // Both handlers are remembered without keys. They hold the state objects rather than their
    // values, so they see the latest values without being rebuilt.
    val keys = remember { PlayerKeyHandler(live, exo, r, panel, dlg, typed, index, overlayTick, pv) }
    val tap = remember { TapGestureHandler(live, exo, locked, hud, unlockShow, overlayTick, pv) }
    // Rebuilt whenever the lock flips. The pointerInput below is keyed on the same value, so the
    // gesture loop restarts with the new handler.
    val drag = remember(locked.value) {
        DragGestureHandler(locked, exo, ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager, live, activity, hud)
    }

    DisposableEffect(exo) {
        val listener = PlayerScreenListener(error, tracksVersion, live, vm, exo, r, curItem, index)
        exo.addListener(listener)
        val ctrl = activity?.window?.let { WindowInsetsControllerCompat(it, it.decorView) }
        // On phones only, the screen is forced to sensor landscape and the system bars are hidden
        // until swiped in; TVs keep their orientation and bars.
        if (!vm.cfg.isTv) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ctrl?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            ctrl?.hide(WindowInsetsCompat.Type.systemBars())
        }
        PlayerDisposeResult(vm, exo, listener, ctrl, activity, curItem)
    }
    LaunchedEffect(index.intValue) {
        val it = curItem.value
        error.value = null
        // Each index change starts over: the error is cleared, and the new item's URL is loaded at
        // its saved start position when that is positive, else at zero, then prepared and played.
        exo.setMediaItem(MediaItem.fromUri(it.url), if (it.startMs > 0) it.startMs else 0L)
        exo.prepare()
        exo.playWhenReady = true
    }
    // Live only: each tick shows the channel overlay for 4 seconds. A new tick restarts the
    // effect, and with it the full 4 seconds.
    LaunchedEffect(overlayTick.intValue) { if (live) { overlay = true; delay(4000); overlay = false } }
    // Setting hud to null relaunches this effect, which then does nothing. hudText keeps the last
    // message, so the text stays readable while the HUD fades out.
    LaunchedEffect(hud.value) { hud.value?.let { hudText = it; delay(1000); hud.value = null } }
    LaunchedEffect(unlockShow.value) { if (unlockShow.value) { delay(3000); unlockShow.value = false } }
    // Digits collect while keys keep coming, because each new digit restarts the 1.5-second wait.
    // Typing 1 then 2 gives "12", which jumps to the item numbered 12 and shows the overlay. A
    // number that no item has leaves the channel as it is. Either way, the digits are cleared.
    LaunchedEffect(typed.value) {
        if (typed.value.isEmpty()) return@LaunchedEffect
        delay(1500)
        val n = typed.value.toInt()
        r.items.indexOfFirst { it.number == n }.takeIf { it >= 0 }?.let { index.intValue = it; overlayTick.intValue += 1 }
        typed.value = ""
    }
    // With no dialog or panel open, the root Box takes focus back so key presses reach the key
    // handler. requestFocus throws when the requester is not attached yet, and runCatching
    // swallows that.
    LaunchedEffect(dlg.value, panel.value) { if (dlg.value == Dlg.None && !panel.value) runCatching { focus.requestFocus() } }
    // Back closes the innermost layer first: an open dialog, then the panel, and only then leaves
    // the player.
    BackHandler {
        when {
            dlg.value != Dlg.None -> dlg.value = Dlg.None
            panel.value -> panel.value = false
            else -> vm.pop()
        }
    }

    val cur = curItem.value
    val hudAlpha by animateFloatAsState(if (hud.value != null) 1f else 0f, label = "hud")
    // onPreviewKeyEvent sees keys before the PlayerView does, and the last two modifiers make this
    // Box the focus target requested above.
    Box(Modifier.fillMaxSize().background(Color.Black).onPreviewKeyEvent(keys).focusRequester(focus).focusable()) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    player = exo
                    keepScreenOn = true
                    // Tracks whether the PlayerView controls are showing; the gesture layer and
                    // the on-demand top bar depend on it.
                    setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { ctlVisible = it == View.VISIBLE })
                    // Stored so the key and tap handlers can reach the view.
                    pv.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.useController = !live && !locked.value; it.resizeMode = resize }
        )
        // Capa de gestos; con los controles del vídeo a la vista, los toques van a ellos.
        if (!ctlVisible || locked.value)
            // tap is keyed on Unit and keeps running, while drag is keyed on the lock, so it
            // restarts with the rebuilt handler.
            Box(Modifier.fillMaxSize().pointerInput(Unit, tap).pointerInput(locked.value, drag))
        error.value?.let {
            Text(it, Modifier.align(Alignment.Center).background(Color(0xAA000000), RoundedCornerShape(8.dp)).padding(12.dp))
        }
        // The channel number and title, shown for live while the overlay timer runs and the screen
        // is unlocked.
        if (live && overlay && !locked.value) Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD000000)))).padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("${cur.number}", color = Accent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(cur.title, Modifier.padding(start = 14.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (typed.value.isNotEmpty()) Text(typed.value, Modifier.align(Alignment.TopEnd).padding(24.dp),
            color = Accent, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        // Drawn until the fade-out reaches zero, not only while hud is set.
        if (hudAlpha > 0f) Text(hudText, Modifier.align(Alignment.Center).alpha(hudAlpha)
            .background(Color(0xAA000000), RoundedCornerShape(10.dp)).padding(horizontal = 18.dp, vertical = 10.dp), fontSize = 20.sp)
        if (locked.value) {
            // While locked, the only control is the unlock button, which shows for 3 seconds after
            // unlockShow is set.
            if (unlockShow.value) IconButton({ locked.value = false; unlockShow.value = false },
                Modifier.align(Alignment.TopCenter).padding(16.dp).background(Color(0xAA000000), RoundedCornerShape(50))) {
                Icon(Icons.Filled.LockOpen, "Desbloquear", tint = Color.White)
            }
        } else if (if (live) overlay else ctlVisible) Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xDD000000), Color.Transparent))).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton({ vm.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Color.White) }
            Text(cur.title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Locking also closes the options panel.
            IconButton({ locked.value = true; panel.value = false }) { Icon(Icons.Filled.Lock, "Bloquear", tint = Color.White) }
            IconButton({ panel.value = true }) { Icon(Icons.Filled.Settings, "Opciones", tint = Color.White) }
        }

        // Video tracks ordered from highest to lowest height, recomputed when tracksVersion
        // changes; the Quality rows map onto this order.
        val videos = remember(tracksVersion.intValue) { tracksOf(exo, C.TRACK_TYPE_VIDEO).sortedByDescending { it.first.getTrackFormat(it.second).height } }
        if (panel.value) {
            val btns = buildList<Pair<String, () -> Unit>> {
                fun opt(t: String, d: Dlg) { add(t to { panel.value = false; dlg.value = d }) }
                opt("Audio", Dlg.Audio); opt("Subtítulos", Dlg.Subs); opt("Velocidad", Dlg.Speed)
                opt("Escala", Dlg.Scale); opt("Info", Dlg.Info)
                // Episodios needs more than one on-demand item. Canales is for live only, and Guía
                // for live with EPG on in settings. Calidad needs more than one video track.
                if (!live && r.items.size > 1) opt("Episodios", Dlg.Episodes)
                if (live) opt("Canales", Dlg.Channels)
                if (live && vm.settings.isEpg) opt("Guía", Dlg.Guide)
                if (videos.size > 1) opt("Calidad", Dlg.Quality)
            }
            // Scrim: a click outside the panel closes it.
            Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { panel.value = false })
            LazyColumn(Modifier.align(Alignment.CenterEnd).width(230.dp).fillMaxHeight().background(Surface1),
                contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically)) {
                // Keyed by label, and each option label is added at most once.
                items(btns.size, PlayerItemKey({ _, b -> (b as Pair<*, *>).first!! }, btns), PlayerItemContentType(btns)) {
                    PlayerItemContent(btns).invoke(this, it)
                }
            }
        }

        val close = { dlg.value = Dlg.None }
        // Read here so that a track change recomposes the open dialog.
        tracksVersion.intValue // los diálogos de pistas se releen al cambiar las pistas
        when (dlg.value) {
            Dlg.None -> Unit
            Dlg.Audio -> {
                val t = tracksOf(exo, C.TRACK_TYPE_AUDIO)
                // With no audio track selected, the index is -1 and nothing is highlighted.
                OptionDialog("Audio", t.mapIndexed { n, (g, i) -> trackLabel(g, i, n + 1) },
                    t.indexOfFirst { (g, i) -> g.isTrackSelected(i) }, close) { exo.pick(C.TRACK_TYPE_AUDIO, t[it]) }
            }
            Dlg.Subs -> {
                val t = tracksOf(exo, C.TRACK_TYPE_TEXT)
                val off = C.TRACK_TYPE_TEXT in exo.trackSelectionParameters.disabledTrackTypes
                // Entry 0 is Desactivados, so track positions shift by one. With subtitles off the
                // highlight is 0; otherwise it is the selected track's index plus one, which also
                // lands on 0 when no track is selected (-1 + 1).
                OptionDialog("Subtítulos", listOf("Desactivados") + t.mapIndexed { n, (g, i) -> trackLabel(g, i, n + 1) },
                    if (off) 0 else t.indexOfFirst { (g, i) -> g.isTrackSelected(i) } + 1, close) {
                    // Off disables the text type; picking a track goes through pick, which turns
                    // the type back on.
                    if (it == 0) exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                    else exo.pick(C.TRACK_TYPE_TEXT, t[it - 1])
                }
            }
            Dlg.Speed -> OptionDialog("Velocidad", speeds.map { if (it == 1f) "Normal" else "${it}x" },
                speeds.indexOf(exo.playbackParameters.speed), close) { exo.setPlaybackSpeed(speeds[it]) }
            Dlg.Scale -> OptionDialog("Escala", scales.map { it.first }, scales.indexOfFirst { it.second == resize }, close) {
                resize = scales[it].second
            }
            Dlg.Quality -> {
                // Automática is highlighted unless some override targets video. With such an
                // override, the highlight is the selected track's position in videos plus one.
                val over = exo.trackSelectionParameters.overrides.values.any { it.type == C.TRACK_TYPE_VIDEO }
                OptionDialog("Calidad", listOf("Automática") + videos.map { (g, i) -> "${g.getTrackFormat(i).height}p" },
                    if (!over) 0 else videos.indexOfFirst { (g, i) -> g.isTrackSelected(i) } + 1, close) {
                    // Automática clears the video override; the other rows map to videos shifted
                    // by one.
                    exo.pick(C.TRACK_TYPE_VIDEO, if (it == 0) null else videos[it - 1])
                }
            }
            // Both dialogs list r.items. Choosing one sets the index, which reloads the media
            // through the index effect, and on live it also shows the overlay.
            Dlg.Episodes, Dlg.Channels -> OptionDialog(if (live) "Canales" else "Episodios",
                r.items.map { if (live) "${it.number}  ${it.title}" else it.title }, index.intValue, close) {
                index.intValue = it
                if (live) overlayTick.intValue += 1
            }
            Dlg.Guide -> GuideDialog(vm, cur, close) { url, title ->
                close()
                vm.routes[vm.routes.lastIndex] = r.copy(index = index.intValue)   // back from the replay: this channel again
                // The replay plays as a single on-demand item at index 0, carrying the current
                // channel's id and icon.
                vm.push(Route.Player(listOf(PlayItem(title, url, "replay", cur.id, cur.icon)), 0, false))
            }
            Dlg.Info -> {
                // videoFormat is null until a video format is known, and listOfNotNull then drops
                // the resolution and codec lines.
                val f = exo.videoFormat
                // An unknown duration is negative, so it is shown as zero.
                val lines = listOfNotNull(
                    cur.title,
                    f?.let { "Resolución: ${it.width}x${it.height}" },
                    f?.let { "Códec: ${it.codecs ?: it.sampleMimeType ?: "-"}" },
                    if (live) "En directo" else "Posición: ${formatTime(exo.currentPosition)} / ${formatTime(exo.duration.coerceAtLeast(0))}",
                )
                AlertDialog(close, confirmButton = { KcButton("Cerrar", autoFocus = true, onClick = close) },
                    title = { Text("Info") }, text = { Column { lines.forEach { Text(it, fontSize = 14.sp) } } }, containerColor = Surface1)
            }
        }
    }
}

/** Diálogo de opciones: lista con la elegida resaltada; elegir aplica y cierra. */
@Composable
private fun OptionDialog(title: String, opts: List<String>, sel: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // No confirm button: picking a row applies it and closes the dialog, and Cerrar only closes.
    AlertDialog(onDismiss, confirmButton = {}, dismissButton = { KcButton("Cerrar", primary = false, onClick = onDismiss) },
        title = { Text(title) }, containerColor = Surface1, text = {
            LazyColumn(Modifier.heightIn(max = 360.dp), rememberLazyListState(sel.coerceAtLeast(0))) {
                // The list first scrolls to sel, or to the top when sel is -1. Keys join index and
                // label, so repeated labels still get distinct keys.
                items(opts.size, OptionItemKey({ i, o -> "$i:$o" }, opts), OptionContentType(opts)) {
                    // onPick runs before onDismiss, so the choice is applied as the dialog closes.
                    OptionItemContent(opts, sel) { i -> onPick(i); onDismiss() }.invoke(this, it)
                }
            }
        })
}
