/*
 * Builds the phone layout in Jetpack Compose. A bottom navigation bar switches between home, live,
 * movies, series and account screens, and each screen reads its data and settings from the shared
 * AppVM. Screens fetch through rememberLoad, keyed by a string, and render only on a successful
 * load. They then filter results with the view model's category and name rules. The live screen
 * keeps the chosen category, the playing channel and its dialog flags in Compose state holders,
 * which small helper functions read and write, and it mirrors the chosen channel into the session.
 * The account screen opens dialogs from two values, a string naming the panel and a PinStep for
 * the parental-PIN flow, and saves settings back through the view model.
 */
package com.app.kclatinopremium.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SignalWifiOff
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.app.kclatinopremium.Account
import com.app.kclatinopremium.Cat
import com.app.kclatinopremium.Live
import com.app.kclatinopremium.Media
import com.app.kclatinopremium.Settings
import java.util.concurrent.CancellationException

// Fondo oscuro
private val MBg = Color(0xFF14161D)
/**
 * Accent colour used for selected navigation items, active chips, warning banners, icons and
 * switch tracks.
 */
internal val MAccent = Color(0xFFDC4800)

/**
 * Root composable of the phone UI. The chosen bottom tab is kept with rememberSaveable, so it
 * survives recreation, and the chosen screen fills all space above the navigation bar.
 */
@Composable
fun MobileMain(vm: AppVM) {
    var tab        by rememberSaveable { mutableStateOf(MTab.Home) }
    // Time of the last back press on Home, in milliseconds. Because it starts at 0, the very first
    // press can never count as a second one.
    val backTime   = remember { mutableLongStateOf(0L) }
    // Null when the context is not an Activity, in which case a double press does nothing.
    val activity   = androidx.compose.ui.platform.LocalContext.current as? android.app.Activity

    // Atrás: vuelve a Inicio; en Inicio, una segunda pulsación en menos de 2 s cierra la app
    BackHandler {
        if (tab != MTab.Home) {
            tab = MTab.Home
        } else {
            val now = System.currentTimeMillis()
            // Example: a press at 10 000 ms stores that time and shows the toast. A press at 11
            // 500 ms gives 1 500 < 2 000 and finishes the activity, while one at 12 500 ms only
            // stores the new time.
            if (now - backTime.longValue < 2000L) {
                activity?.finish()
            } else {
                backTime.longValue = now
                vm.toast = "Pulsa de nuevo para salir"
            }
        }
    }

    Column(Modifier.fillMaxSize().background(MBg)) {
        // weight(1f) gives the current screen all the height left after the navigation bar has
        // measured itself.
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
            // One item per MTab entry, in declaration order. Tapping only changes tab, so whatever
            // the previous screen's composables remembered is dropped once its branch leaves the
            // when above.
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

/**
 * Home screen with a header holding search and filter shortcuts, an optional expiry banner, an
 * announcement ticker, a tab row and the selected tab's content. Indices 0 to 2 are the fixed
 * recommended, movies and series tabs, and every later index maps to a VOD category, so index 3 is
 * the first category.
 */
@Composable
private fun MHome(vm: AppVM) {
    // Only a successful load yields categories; while loading or after an error the list is empty
    // and just the three fixed tabs show. Disallowed categories are removed before the first 10
    // are kept, so there are at most 13 tabs.
    val cats = rememberLoad("mcats") { vm.api.categories("vod") }.state.let { s ->
        (s as? UiState.Ok)?.v.orEmpty().filter { vm.catAllowed(it) }.take(10)
    }
    val tabs = listOf("Recomendado", "Películas", "Series") + cats.map { it.name }
    // Saved index into tabs. It can point past the list, for example a saved 5 while categories
    // have not loaded yet.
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
            // Opens the movies section with the "filter" argument rather than filtering on this
            // screen.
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
        // coerceIn keeps the highlighted index in range when tab points past the end. tabs always
        // holds at least three entries, so the range is never empty. Example: a saved tab 5 with
        // no categories highlights index 2.
        ScrollableTabRow(
            selectedTabIndex = tab.coerceIn(0, tabs.lastIndex),
            containerColor = MBg, contentColor = MAccent, edgePadding = 8.dp,
            divider = {}
        ) {
            // Each pill is drawn inside the Tab's text slot. The selected one gets an accent fill
            // and border with bold black text; the others get a surface2 fill with white text.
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
            // Categories start at index 3, so tab - 3 indexes cats, and an index with no category
            // renders nothing. key() gives each type or category its own composition, so state
            // inside MediaTab does not carry over from one category to another.
            when {
                tab == 0 -> MRecommended(vm)
                tab == 1 -> key("vod") { MediaTab(vm, "vod") }
                tab == 2 -> key("series") { MediaTab(vm, "series") }
                else -> cats.getOrNull(tab - 3)?.let { c -> key(c.id) { MediaTab(vm, "vod", c.id, topChrome = false) } }
            }
        }
    }
}

/**
 * Recommended tab: loads the home payload and the hot list together, then builds a banner and
 * poster rows, hiding every title whose name the view model rejects.
 */
@Composable
private fun MRecommended(vm: AppVM) {
    // The hot list is optional: if it fails to load, the section is shown with an empty list.
    val state = rememberLoad("mrec") {
        // CancellationException is rethrown before the general catch, so leaving the screen still
        // cancels the load instead of turning the cancellation into an empty hot list.
        vm.api.home() to try { vm.api.hot() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }
    // Content's lambda receives the loaded pair, destructured into the home data and the hot list.
    state.Content { (h, hot) ->
        val featured = (h.movies.take(6) + h.series.take(4)).filter { it.icon.isNotBlank() && vm.nameAllowed(it.name) }
        // Shadows h with a copy whose continue-watching list has disallowed names removed; every
        // use below sees the filtered list.
        val h = h.copy(cont = h.cont.filter { vm.nameAllowed(it.name) })
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            item { Banner(vm, featured, Modifier.fillMaxWidth().height(190.dp).padding(horizontal = 14.dp, vertical = 6.dp)) }
            // The continue row is added only when something is left after filtering.
            if (h.cont.isNotEmpty()) item {
                // Saved entries become Media with two empty string fields, only for display. On
                // tap, the saved entry is found again by id and type and passed to openSaved,
                // which takes the saved entry rather than a Media.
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

/**
 * Movies tab: a title above a MediaTab of type "vod" that takes the rest of the height.
 */
@Composable
private fun MMovies(vm: AppVM) {
    Column(Modifier.fillMaxSize()) {
        Text("Películas", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp))
        Box(Modifier.weight(1f)) { MediaTab(vm, "vod") }
    }
}

/**
 * Series tab: same layout as the movies tab, with a MediaTab of type "series".
 */
@Composable
private fun MSeries(vm: AppVM) {
    Column(Modifier.fillMaxSize()) {
        Text("Series", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp))
        Box(Modifier.weight(1f)) { MediaTab(vm, "series") }
    }
}

@Composable
private fun MLive(vm: AppVM) {
    // The loader is remembered per vm so recomposition passes the same lambda instead of a new one
    // each time. It fetches categories first, then channels, and returns them as a pair that
    // MLiveContent unpacks.
    val load = rememberLoad("mlive", remember(vm) { suspend { vm.api.liveCategories() to vm.liveChannels() } })
    load.Content { MLiveContent(vm, it) }
}

// Live-channel screen content: player, category row, channel list, search dialog and guide dialog.
@Composable private fun MLiveContent(vm: AppVM,pair:Pair<List<Cat>,List<Live>>) {
    val (liveCats,allLives)=pair
    // sel and lastLive use rememberSaveable, so the chosen category and channel survive
    // recreation; lastLive starts from the session value. The search and guide flags use remember,
    // so both dialogs close on recreation. Only allowed categories become chips, and their ids
    // form visibleIds.
    val selState=rememberSaveable {mutableStateOf("")};val sel by selState;val lastLiveState=rememberSaveable{mutableIntStateOf(vm.session.lastLive)};val lastLive by lastLiveState;val searchOpenState=remember{mutableStateOf(false)};var searchOpen by searchOpenState;val guideOpenState=remember{mutableStateOf(false)};var guideOpen by guideOpenState;val visible=liveCats.filter{vm.catAllowed(it)};val visibleIds=visible.map{it.id}.toSet()
    // A channel is listed when three things hold. Its name must be allowed. Its category must be
    // visible, or there must be no categories at all. It must match sel: "" keeps all, "fav" keeps
    // favourites, and any other value must equal the category id. Example: with sel "fav", a
    // favourite in a hidden category is still dropped.
    val lives=allLives.filter{vm.nameAllowed(it.name)&&(it.categoryId in visibleIds||liveCats.isEmpty())&&when(sel){""->true;"fav"->vm.isFav("live",it.id);else->it.categoryId==sel}}
    // Looked up in the unfiltered list, so the inline player keeps the current channel even when
    // the filter hides it. It is null when lastLive matches no channel.
    val livePlaying=allLives.firstOrNull{it.id==lastLive}
    Column(Modifier.fillMaxSize()) {
        // The play callback uses the filtered list as the playlist when the channel is in it,
        // starting at the channel's position. Otherwise it falls back to all channels, with the
        // index taken from allLives.
        LiveInline(vm,livePlaying,{guideOpen=true},{livePlaying?.let{i->val li=lives.indexOfFirst{it.id==i.id};if(li>=0)vm.playLive(lives,li)else vm.playLive(allLives,allLives.indexOf(i))}})
        Row(Modifier.fillMaxWidth().padding(start = 4.dp),verticalAlignment=Alignment.CenterVertically){
            // Chips write straight into selState, and that change re-runs the channel filter
            // above.
            LazyRow(Modifier.weight(1f),contentPadding=PaddingValues(horizontal=8.dp,vertical=8.dp),horizontalArrangement=Arrangement.spacedBy(8.dp)) { categoryChips(visible,selState) }
            IconButton(onClick={searchOpen=true}){Icon(Icons.Default.Search,null)}
        }
        // Tapping a row only selects the channel for the inline player and records it in the
        // session; it does not start full-screen playback. Rows are keyed by channel id, so ids
        // must be unique.
        if(lives.isEmpty())Box(Modifier.fillMaxSize(),contentAlignment=Alignment.Center){Text("No hay canales aquí.",color=textDim)}
        else LazyColumn(Modifier.weight(1f),contentPadding=PaddingValues(horizontal=10.dp,vertical=4.dp),verticalArrangement=Arrangement.spacedBy(4.dp)){items(lives,key={it.id}){live->Text(live.name,Modifier.fillMaxWidth().clickable{selectLive(vm,lastLiveState,searchOpenState,live)})}}
    }
    // The search dialog covers every allowed channel, whatever category or favourite filter is
    // set. A pick selects the channel and also starts playback with a one-item playlist.
    if(readFlag(searchOpenState))LiveSearchDialog(allLives.filter{vm.nameAllowed(it.name)},{searchOpen=false},{live->selectLive(vm,lastLiveState,searchOpenState,live);vm.playLive(listOf(live),0)})
    // The guide needs a playing channel; with none selected, the flag can be true while nothing is
    // shown. Choosing a replay closes the guide and opens the player on the replay URL.
    if(readReplayFlag(guideOpenState))livePlaying?.let{live->GuideDialog(vm,PlayItem(live.name,live.url,"live",live.id,live.icon,number=live.number),{guideOpen=false},{url,title->playReplay(vm,live,guideOpenState,url,title)})}
}

/**
 * These accessor pairs read and write Compose state holders from plain functions. A read made
 * during composition still subscribes the calling composable, so screens that read through them
 * recompose when the value changes.
 */
internal fun readQuery(state: MutableState<String>): String {
  return state.value
}

internal fun writeQuery(state: MutableState<String>, value: String) {
  state.value = value
}

internal fun readLiveId(state: MutableIntState): Int {
  return state.intValue
}

internal fun writeLiveId(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readReplayFlag(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun writeReplayFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Category filter chips: "" shows all channels, "fav" only favourites, otherwise a category id.
private fun LazyListScope.categoryChips(cats: List<Cat>, query: MutableState<String>) {
  // The two fixed chips come first. Categories follow, keyed by id, so ids must be unique within
  // the row.
  item {
    Chip("Todos", readQuery(query) == "", { writeQuery(query, "") })
  }
  item {
    Chip("\u2605 Favoritos", readQuery(query) == "fav", { writeQuery(query, "fav") })
  }
  items(cats, key = { it.id }) { cat ->
    Chip(cat.name, readQuery(query) == cat.id, { writeQuery(query, cat.id) })
  }
}

/**
 * Selects a channel in three steps. It updates the saveable id that drives the inline player,
 * stores the id in the session so the next visit starts on it, and closes the search dialog. List
 * rows pass the search flag too, where closing it has no visible effect.
 */
private fun selectLive(vm: AppVM, liveId: MutableIntState, pickerOpen: MutableState<Boolean>, c: Live) {
  writeLiveId(liveId, c.id)
  vm.session.lastLive = c.id
  writeFlag(pickerOpen, false)
}

/**
 * Closes the guide, then pushes a player route with a single "replay" item. The item is built from
 * the guide's URL and title plus the channel's id and icon.
 */
private fun playReplay(vm: AppVM, live: Live, replayOpen: MutableState<Boolean>, url: String, title: String) {
  writeReplayFlag(replayOpen, false)
  vm.push(Route.Player(listOf(PlayItem(title, url, "replay", live.id, live.icon)), 0, false))
}

// Body of the inline player's DisposableEffect: starts playback of the channel; when the effect
// leaves the composition, LiveInlineDisposable removes the listener and releases the player.
internal fun liveInlineEffect(
    player: ExoPlayer,
    live: Live,
    failed: MutableState<Boolean>,
    dispose: DisposableEffectScope
) = dispose.run {
    // The listener is attached before the item is set and prepared, so a failure during
    // preparation already reaches it and can set failed.
    val l = LiveInlineListener(failed)
    player.addListener(l)
    player.setMediaItem(MediaItem.fromUri(live.url))
    player.prepare()
    // Playback starts as soon as preparation completes.
    player.playWhenReady = true
    // The player is released too, so switching channel never leaves the previous one playing.
    LiveInlineDisposable(player, l)
}

/**
 * Channel picker whose query lives only while the dialog is open; results are recomputed on every
 * keystroke. Names match the untrimmed text without regard to case, while numbers match the
 * trimmed text. Example: " 12 " finds channel number 12. Results stop at 60.
 */
@Composable
private fun LiveSearchDialog(all: List<Live>, onDismiss: () -> Unit, onPick: (Live) -> Unit) {
    var q by remember { mutableStateOf("") }
    // Blank query shows the first channels; otherwise match by name or exact channel number.
    val shown = if (q.isBlank()) all.take(8) else all.filter { it.name.contains(q, true) || it.number.toString() == q.trim() }.take(60)
    // confirmButton is empty, so Cerrar is the only button. A pick does not close the dialog by
    // itself; the onPick callback has to do that.
    AlertDialog(onDismiss, confirmButton = {}, dismissButton = { liveSearchCloseButton(onDismiss) }, title = { Text("Buscar canal") }, text = { liveSearchColumnContent(q, { q = it }, shown, onPick) }, containerColor = surface1)
}

/**
 * Dialog body. The caption reads "Canales populares" for a blank query and otherwise shows how
 * many results are listed.
 */
@Composable
private fun liveSearchColumnContent(q: String, onQueryChange: (String) -> Unit, shown: List<Live>, onPick: (Live) -> Unit) = Column {
    OutlinedTextField(q, onQueryChange, Modifier.fillMaxWidth(), placeholder = { Text("Nombre o número") }, singleLine = true)
    Spacer(Modifier.height(8.dp))
    Text(if (q.isBlank()) "Canales populares" else "${shown.size} resultado(s)", color = textDim, fontSize = 12.sp)
    // The height cap bounds the lazy list inside the dialog, so the list scrolls instead of
    // growing.
    LazyColumn(Modifier.heightIn(max = 300.dp)) {
        items(shown, key = { it.id }) { live ->
            Text(live.name, Modifier.fillMaxWidth().clickable { onPick(live) }.padding(8.dp))
        }
    }
}
@Composable private fun liveSearchCloseButton(onDismiss: () -> Unit) = KcButton("Cerrar", primary = false, onClick = onDismiss)

/**
 * Account screen with a header showing name and validity, shortcut rows, a settings group and a
 * logout button, plus dialogs chosen by panel and pinPanel. While the account load is pending or
 * has failed, acc is null and fields fall back to session values.
 */
@Composable
private fun MMe(vm: AppVM) {
    val ctx = LocalContext.current
    val accState = rememberLoad("macc", { vm.api.account() })
    val acc = (accState.state as? UiState.Ok)?.v

    // Names the open dialog: "logout", "m3u", "pay" or "info". "" or any other value shows none.
    // It is held with remember, so an open dialog is lost on recreation.
    val panel = remember { mutableStateOf("") }
    // Current step of the PIN flow. It is separate from panel, so a PIN dialog can appear while a
    // panel dialog is also set.
    val pinPanel = remember { mutableStateOf(PinStep.None) }

    // Settings as read in this composition. The PIN lambdas below are remembered with s as a key,
    // so a new Settings value gives lambdas that compare against the current PIN.
    val s = vm.settings

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xFF3A1A0A), MBg)))
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Person,
                        null,
                        Modifier.size(40.dp),
                        tint = MAccent,
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(
                        vm.session.userName.ifBlank { acc?.username ?: "Usuario" },
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // With an account loaded, a blank expiry reads "Sin vencimiento". Without one,
                    // the session's expiry is used, or "—" when that is blank.
                    Text(
                        "Vigencia: " +
                            (acc?.expires?.ifBlank { "Sin vencimiento" } ?: vm.session.expires.ifBlank { "—" }),
                        color = textDim,
                        fontSize = 13.sp,
                    )
                    // Shown only when daysLeft is 7 or less; a negative value means the account
                    // has already expired.
                    vm.daysLeft()?.takeIf { it <= 7 }?.let {
                        Text(
                            if (it < 0) "Tu cuenta venció" else "Vence en $it día(s)",
                            color = MAccent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        Text(
            "Gracias por elegir ${vm.cfg.appName}.",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = textDim,
            fontSize = 12.sp,
        )

        MeGroup {
            // remember(vm) keeps the same click lambda across recompositions for this vm.
            MeRow(Icons.Filled.History, "Historial", onClick = remember(vm) { { vm.push(Route.Section(Tab.MyList, "hist")) } })
            MeRow(Icons.Filled.Favorite, "Favoritos", onClick = remember(vm) { { vm.push(Route.Section(Tab.MyList, "fav")) } })
            MeRow(
                Icons.Filled.ShoppingCart,
                "Renovar / Comprar",
                onClick = remember { { panel.value = "pay" } },
            )
            // While downloading, the subtitle shows progress, or 0% when no percentage is known. A
            // tap then reopens the update dialog instead of checking again.
            MeRow(
                Icons.Filled.SystemUpdate,
                "Buscar actualización",
                subtitle = if (vm.upState == UpState.Downloading) "Descargando ${vm.updatePct ?: 0}%" else "v${vm.cfg.versionName}",
                onClick = remember(vm) {
                    {
                        if (vm.upState == UpState.Downloading) {
                            vm.showUpdate = true
                        } else {
                            vm.checkUpdateNow()
                        }
                    }
                },
            )
        }

        Text(
            "Configuración",
            Modifier.padding(start = 20.dp, top = 14.dp, bottom = 6.dp),
            color = textDim,
            fontSize = 13.sp,
        )
        MeGroup {
            meGroupContent(s, vm, ctx, panel, pinPanel)
        }

        Spacer(Modifier.height(14.dp))
        KcButton(
            "Cerrar sesión",
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            onClick = remember { { panel.value = "logout" } },
        )
        Spacer(Modifier.height(24.dp))
    }

    // All these dialogs read the same panel value, so only one can be open at a time. Every
    // dismiss or close writes "".
    when (panel.value) {
        "logout" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { LogoutConfirmButton(vm, panel) },
                dismissButton = { LogoutCancelButton(panel) },
                title = { Text("¿Cerrar sesión?") },
                text = { Text("Tendrás que volver a ingresar tus datos.") },
                containerColor = surface1,
            )
        "m3u" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { M3uCloseButton(panel) },
                title = { Text("Lista / Acceso") },
                text = { M3uContent(acc, ctx, vm) },
                containerColor = surface1,
            )
        "pay" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { PayCloseButton(panel) },
                title = { Text("Renovar / Comprar") },
                text = { PayContent(vm, ctx) },
                containerColor = surface1,
            )
        "info" ->
            AlertDialog(
                onDismissRequest = remember { { panel.value = "" } },
                confirmButton = { closeSection(panel) },
                title = { Text("Información técnica") },
                text = { accountSection(acc, vm) },
                containerColor = surface1,
            )
    }

    // PIN flow. Set saves a new PIN. VerifyChange checks the old PIN and then moves to Set. Unlock
    // checks the PIN before turning restriction off. A wrong PIN only shows a toast and leaves the
    // step, and so the dialog, unchanged.
    when (pinPanel.value) {
        PinStep.Set ->
            PinDialog(
                "Crea un PIN de 4 dígitos",
                remember { { pinPanel.value = PinStep.None } },
                remember(vm, s) { { onPinSet(vm, s, pinPanel, it) } },
            )
        PinStep.VerifyChange ->
            PinDialog(
                "Introduce tu PIN actual",
                remember { { pinPanel.value = PinStep.None } },
                remember(s, vm) { { onPinCheck(s, vm, pinPanel, it) } },
            )
        PinStep.Unlock ->
            PinDialog(
                "Introduce tu PIN para desactivar",
                remember { { pinPanel.value = PinStep.None } },
                remember(s, vm) {
                    {
                        // On a match, the view model is marked unlocked and restricted = false is
                        // saved before the dialog closes.
                        if (it == s.pin) {
                            vm.pinUnlocked = true
                            vm.saveSettings(s.copy(restricted = false))
                            pinPanel.value = PinStep.None
                        } else {
                            vm.toast = "PIN incorrecto"
                        }
                    }
                },
            )
        PinStep.None -> Unit
    }
}

/**
 * Rounded surface1 card, inset 20 dp, that stacks the rows passed in.
 */
@Composable
private fun MeGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(surface1),
    ) { content() }
}

/**
 * Clickable row with an accent icon, a title, an optional subtitle and a trailing chevron. The
 * text column takes whatever width is left between the two icons.
 */
@Composable
private fun MeRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MAccent, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            if (subtitle != null) {
                Text(subtitle, color = textDim, fontSize = 12.sp)
            }
        }
        Icon(Icons.Filled.ChevronRight, null, tint = textDim, modifier = Modifier.size(20.dp))
    }
}

/**
 * Accessors for the string and PinStep state holders of the account screen.
 */
private fun readStringState(state: MutableState<String>): String = state.value

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }

private fun readPinStepState(state: MutableState<PinStep>): PinStep = state.value

private fun setPinStepState(state: MutableState<PinStep>, value: PinStep) { state.value = value }

/**
 * Settings rows of the account screen. Each switch shows the value held in settings or the view
 * model and changes only once the new value is saved, since checked is not kept locally.
 */
@Composable
private fun ColumnScope.meGroupContent(
    settings: Settings,
    vm: AppVM,
    context: Context,
    panel: MutableState<String>,
    pinPanel: MutableState<PinStep>,
) {
    MeRow(
        Icons.Filled.AccountCircle,
        "Información de usuario",
        null
    ) { setStringState(panel, "info") }
    // With no PIN, a tap starts by creating one. With a PIN, the current one must be entered
    // first.
    MeRow(
        Icons.Filled.Lock,
        "Control parental",
        if (settings.pin.isBlank()) "Sin PIN" else "PIN activo"
    ) {
        setPinStepState(pinPanel, if (settings.pin.isBlank()) PinStep.Set else PinStep.VerifyChange)
    }
    MeSwitch(
        Icons.Filled.Tv,
        "Guía de programación (EPG)",
        checked = settings.isEpg,
        subtitle = "Quitarla ayuda a equipos de poca potencia."
    ) { on -> vm.saveSettings(settings.copy(isEpg = on)) }
    // Turning this on with no PIN opens PIN creation, and onPinSet then saves the PIN together
    // with restricted = true. Turning it off with a PIN asks for that PIN through Unlock. Turning
    // it on with a PIN, or off with none, saves at once.
    MeSwitch(
        Icons.Filled.VisibilityOff,
        "Ocultar contenido adulto",
        checked = settings.restricted,
        subtitle = "Para desactivarlo se pedirá el PIN."
    ) { on ->
        if (on && settings.pin.isBlank()) setPinStepState(pinPanel, PinStep.Set)
        else if (!on && settings.pin.isNotBlank()) setPinStepState(pinPanel, PinStep.Unlock)
        else vm.saveSettings(settings.copy(restricted = on))
    }
    MeSwitch(
        Icons.Filled.Vibration,
        "Vibración al tocar",
        checked = vm.haptic
    ) { on -> vm.updateHaptic(on) }
    MeSwitch(
        Icons.Filled.SignalWifiOff,
        "Avisar si no hay Wi-Fi",
        checked = vm.wifiAlert,
        subtitle = "Pregunta antes de reproducir con datos móviles."
    ) { on -> vm.updateWifiAlert(on) }
    MeRow(
        Icons.Filled.CleaningServices,
        "Limpiar caché",
        null
    ) { vm.clearCache(context) }
    MeRow(
        Icons.Filled.List,
        "Lista M3U (otros reproductores)",
        null
    ) { setStringState(panel, "m3u") }
    MeRow(
        Icons.Filled.PrivacyTip,
        "Política de privacidad",
        null
    ) { openUrl(context, vm.api.protocolUrl()) }
}

/**
 * Technical info panel. Without an account, every account field reads "—" except the user, which
 * takes the session name. The plan row appears only when the plan is non-blank, and the devices
 * row only when devicesMax > 0, for example "2 de 3 en uso". The device id is shown upper-cased.
 */
@Composable
internal fun accountSection(account: Account?, vm: AppVM) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        InfoLine("Usuario", account?.username ?: vm.session.userName)
        account?.plan?.takeIf { it.isNotBlank() }?.let { InfoLine("Paquete", it) }
        InfoLine("Estado", account?.status ?: "—")
        InfoLine("Vence", account?.expires?.ifBlank { "Sin vencimiento" } ?: "—")
        InfoLine("Conexiones", account?.let { "${it.activeConnections} / ${it.maxConnections}" } ?: "—")
        if (account != null && account.devicesMax > 0) {
            InfoLine("Dispositivos", "${account.devicesUsed} de ${account.devicesMax} en uso")
        }
        InfoLine("Este equipo", vm.session.deviceId.uppercase())
        Text("Para cambiar tu contraseña contacta a tu distribuidor.", color = textDim, fontSize = 12.sp)
    }
}

/**
 * Closes the info dialog by clearing panel.
 */
@Composable
internal fun closeSection(state: MutableState<String>) {
    KcButton(
        text = "Cerrar",
        onClick = { setStringState(state, "") },
        primary = true
    )
}

// Renewal content: support message, plus a QR code and an open button when a pay link exists.
@Composable
private fun PayContent(vm: AppVM, context: Context) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null info or missing pay URL gives "", which hides the QR code and the open button.
        val payUrl = vm.info?.payUrl ?: ""
        // A null or blank support message falls back to the default text.
        val message = vm.info?.supportMsg?.takeIf { it.isNotBlank() }
            ?: "Contacta a tu distribuidor para renovar."
        Text(message, color = TextDim, fontSize = 14.sp)
        if (payUrl.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            QrImage(payUrl, 170)
            Spacer(Modifier.height(10.dp))
            KcButton("Abrir enlace", primary = false, onClick = { openUrl(context, payUrl) })
        }
    }
}

/**
 * Clears panel, which closes the pay dialog.
 */
@Composable
private fun PayCloseButton(state: MutableState<String>) {
    KcButton("Cerrar", primary = false, onClick = { state.value = "" })
}

// M3U content: QR code of the list URL and a button that copies it to the clipboard.
@Composable
private fun M3uContent(account: Account?, context: Context, vm: AppVM) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // With no account or no URL yet, the value is "" and only the not-available text shows.
        val m3uUrl = account?.m3uUrl ?: ""
        Text(
            "\u00dasala en otro reproductor. Cuenta como un dispositivo m\u00e1s.",
            color = TextDim,
            fontSize = 13.sp
        )
        if (m3uUrl.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            QrImage(m3uUrl, 160)
            Spacer(Modifier.height(8.dp))
            // Copies the URL as plain text labelled "M3U", then confirms with a toast.
            KcButton("Copiar lista", primary = false, onClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("M3U", m3uUrl))
                vm.toast = "Lista copiada"
            })
        } else {
            Text("No disponible todav\u00eda.", color = TextDim)
        }
    }
}

@Composable
private fun M3uCloseButton(state: MutableState<String>) {
    KcButton("Cerrar", primary = false, onClick = { state.value = "" })
}

// Confirms logout: closes the dialog, then logs out.
@Composable
private fun LogoutConfirmButton(vm: AppVM, state: MutableState<String>) {
    KcButton("Salir", primary = false, onClick = {
        state.value = ""
        vm.logout()
    })
}

@Composable
private fun LogoutCancelButton(state: MutableState<String>) {
    KcButton("Cancelar", primary = false, onClick = { state.value = "" })
}

// Stores the new PIN, enables it and locks again.
private fun onPinSet(vm: AppVM, settings: Settings, state: MutableState<PinStep>, p: String) {
    // Saving restricted = true together with the PIN means that creating a PIN from the
    // restriction switch also finishes enabling it.
    vm.saveSettings(settings.copy(pin = p, restricted = true))
    vm.pinUnlocked = false
    state.value = PinStep.None
}

// Checks the current PIN before letting a new one be set.
private fun onPinCheck(settings: Settings, vm: AppVM, state: MutableState<PinStep>, p: String) {
    // On a match the flow moves to Set, so the next dialog asks for the new PIN. A mismatch leaves
    // the step unchanged, so the current dialog stays open.
    if (p == settings.pin) {
        state.value = PinStep.Set
    } else {
        vm.toast = "PIN incorrecto"
    }
}

/**
 * The label takes all spare width, which pushes the bold value to the right edge.
 */
@Composable private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = textDim)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Switch row. The subtitle's 36 dp start padding equals the 22 dp icon plus the 14 dp spacer, so
 * it lines up under the label. A blank subtitle, the default, is left out.
 */
@Composable
private fun MeSwitch(
    icon: ImageVector,
    label: String,
    checked: Boolean,
    subtitle: String = "",
    onChange: (Boolean) -> Unit
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(22.dp), tint = MAccent)
            Spacer(Modifier.width(14.dp))
            Text(label, Modifier.weight(1f), fontSize = 15.sp)
            // The switch only reports a new value through onChange; what it shows is always the
            // checked value passed in.
            Switch(
                checked, onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = MAccent
                )
            )
        }
        if (subtitle.isNotBlank())
            Text(subtitle, color = textDim, fontSize = 11.sp, modifier = Modifier.padding(start = 36.dp))
    }
}
