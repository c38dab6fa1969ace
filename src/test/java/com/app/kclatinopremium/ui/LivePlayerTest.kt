/*
 * Tests live TV: the En vivo list with its chips, the inline player and full screen, channel
 * search, the guide with replays, the player's keys and option panel, and the mobile-data warning.
 * open() launches the app, takes its AppVM and runs a block on it once Inicio shows; helpers then
 * find the PlayerView in the window and drive its ExoPlayer. until() polls a condition while
 * idling the main looper and advancing the compose clock, so playback moves forward between
 * checks. It fails the test after 1000 rounds.
 */
package com.app.kclatinopremium.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties as P
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.mobile.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.*

/** En vivo tab, channel search, guide, player and the mobile-data warning. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var vm: AppVM
    private lateinit var sc: ActivityScenario<MainActivity>
    // Every test goes through open, so sc is always set here.
    @After fun stop() { sc.close(); StubServer.stop() }

    private fun open(s: ActivityScenario<MainActivity> = startApp(), r: (AppVM) -> Unit = {}) {
        // The AppVM is taken before waiting, but r runs only once Recomendado is shown.
        sc = s; s.onActivity { vm = ViewModelProvider(it)[AppVM::class.java] }; rule.waitText("Recomendado"); s.onActivity { r(vm) }
    }
    private fun live(s: ActivityScenario<MainActivity> = startApp()) { open(s); rule.clickText("En vivo"); rule.waitText("Noticias 24") }
    // Searches the view tree depth-first for the first PlayerView and returns null when there is
    // none.
    private fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private fun pv(): PlayerView { var p: PlayerView? = null; sc.onActivity { p = find(it.window.decorView) }; return p!! }
    // pv() is looked up again on each call, so after a channel change exo() returns the new
    // player.
    private fun exo() = pv().player as androidx.media3.exoplayer.ExoPlayer
    private fun until(c: () -> Boolean) { repeat(1000) { if (runCatching(c).getOrDefault(false)) return
        // Each round idles the main looper by 10 ms, advances one compose frame and waits for
        // idle; an exception in c counts as false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5); rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }; fail() }
    // Matches on the URI suffix; for example, channel 101 must be playing a URI ending in
    // /101.wav.
    private fun playing(n: Int) = until { exo().currentMediaItem?.localConfiguration?.uri.toString().endsWith("/$n.wav") }
    private fun key(k: Key) { rule.onAllNodes(isRoot())[0].performKeyInput { pressKey(k) }; rule.waitForIdle() }
    private fun tap() { rule.onAllNodes(isRoot())[0].performTouchInput { click() }; rule.mainClock.advanceTimeBy(400) }  // past the double-tap wait
    private fun pick(opt: String, choice: String) { key(Key.Menu); rule.clickText(opt); rule.clickText(choice) }
    private fun icon(d: String) {   // the inline overlay hides by itself: a tap on the video brings it back
        // When the icon is not in the tree, a tap at 10 % of the height first brings the overlay
        // back.
        if (rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(isRoot())[0].performTouchInput { click(percentOffset(.5f, .1f)) }
        rule.onNodeWithContentDescription(d).performClick(); rule.waitForIdle() }
    private fun count(vararg t: String) = t.sumOf { rule.onAllNodesWithText(it, substring = true, useUnmergedTree = true).fetchSemanticsNodes().size }
    private fun top(): Route { var t: Route? = null; rule.runOnIdle { t = vm.top }; return t!! }
    private fun toast(t: String) = rule.waitUntil(5000) { ShadowToast.getTextOfLatestToast() == t }
    // Maps each history id to its (progress, duration) pair.
    private fun hist() = runBlocking { vm.api.history() }.associate { it.id to (it.progress to it.duration) }
    // Episode n gets id 20000 + n and a URL under media/slow; for example, ep(2) is id 20002.
    private fun ep(n: Int, start: Long = 0) = PlayItem("Ep $n", "${StubServer.base}media/slow/$n.wav", "series", 20000 + n, "", "2000", start)
    // Formats, in Spanish, the day of now plus h hours, with now floored to the hour; day(-72) is
    // three days back.
    private fun day(h: Int) = SimpleDateFormat("EEE d MMM", Locale.forLanguageTag("es")).format(Date(System.currentTimeMillis() / 3600_000 * 3600_000 + h * 3600_000L))
    /** Clicks the first "↺ Ver" and reads the pushed route at once: the 2 s replay ends and closes soon after. */
    private fun replay(): PlayItem {
        rule.waitText("↺ Ver"); val n = rule.onAllNodesWithText("↺ Ver", substring = true)[0].fetchSemanticsNode(); var t: Route? = null
        // The click action runs on the UI thread and vm.top is read in the same block, before the
        // short replay can end.
        rule.runOnUiThread { n.config[SemanticsActions.OnClick].action!!(); t = vm.top }; return (t as Route.Player).items.single()
    }

    @Test fun liveChipsInlinePlayerFullScreenAndLastChannel() {
        live(); rule.waitText("Elige un canal de la lista")
        // The Deportes chip leaves Noticias 24 out of the list.
        rule.clickText("Deportes"); rule.waitText("Gol Latino"); assertEquals(0, count("Noticias 24"))
        rule.clickText("★ Favoritos"); rule.waitText("No hay canales aquí.")
        rule.clickText("Todos"); rule.clickText("Gol Latino"); rule.waitText("Ahora: "); rule.waitText("Después: ")
        val old = exo(); rule.clickText("Info Latina"); rule.onNodeWithText("2").assertExists()
        // Switching channel releases the old ExoPlayer and builds a new one, and it stores the
        // pick as lastLive 102.
        assertTrue(old.isReleased && !exo().isReleased); assertEquals(102, vm.session.lastLive)
        // Full screen receives the whole channel list, with the current channel (number 2) at
        // index 1.
        icon("Pantalla completa")
        (top() as Route.Player).let { assertEquals(listOf(1, 2, 3, 4, 5, 6, 9) to 1, it.items.map { i -> i.number } to it.index) }
        // A new launch opens En vivo on the last channel without any tap.
        sc.close(); live(ActivityScenario.launch(MainActivity::class.java)); rule.waitText("Ahora: ")
        assertEquals(2, count("Info Latina"))   // list row + inline overlay
    }

    @Test fun epgOffShowsNoGuide() {
        // Turning isEpg off on the AppVM's settings removes the guide lines.
        live(); rule.runOnIdle { vm.settings = vm.settings.copy(isEpg = false) }
        rule.clickText("Noticias 24"); rule.waitText("Sin información de programación"); assertEquals(0, count("Ahora: "))
    }

    @Test fun searchByNameOrNumberPlaysPick() {
        // The search button is the clickable node with neither text nor content description.
        live(); rule.onNode(hasClickAction() and SemanticsMatcher("bare icon") { P.Text !in it.config && P.ContentDescription !in it.config }).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("gol"); rule.waitText("1 resultado(s)"); rule.waitText("Gol Latino")
        // "5" matches channel number 5, not a name.
        rule.onNode(hasSetTextAction()).performTextReplacement("5"); rule.waitText("1 resultado(s)"); rule.clickText("Acción 24/7")
        // A search pick plays only that channel and stores it as lastLive.
        assertEquals(105 to listOf(105), vm.session.lastLive to (top() as Route.Player).items.map { it.id })
    }

    @Test fun guideFutureReplayAndNoArchive() {
        // Guide rows are clickable nodes whose text contains ":00".
        val row = hasClickAction() and hasText(":00", substring = true)
        live(); rule.clickText("Noticias 24"); icon("Guía"); rule.waitText("Guía · Noticias 24"); rule.waitText("● EN VIVO")
        // The first row on the day(23) tab is expected to be a future programme.
        rule.clickText(day(23)); rule.onAllNodes(row)[0].performClick(); toast("Programa futuro")
        // Three days back, channel 101 offers a replay of type "replay".
        rule.clickText(day(-72)); assertEquals("replay" to 101, replay().let { it.type to it.id })
        rule.runOnIdle { if (vm.top is Route.Player) vm.pop() }   // Main comes back on Inicio
        rule.clickText("En vivo"); rule.clickText("Info Latina"); icon("Guía"); rule.waitText("● EN VIVO")
        // For Info Latina on the same day there is no "↺ Ver", and tapping a row reports that it
        // has no replay.
        rule.clickText(day(-72)); assertEquals(0, count("↺ Ver"))
        rule.onAllNodes(row)[0].performClick(); toast("Este programa no tiene repetición")
    }

    @Test fun playerLiveZapDigitsPanelGuideLockAndNoHistory() {
        // playLiveById(101) runs once Inicio shows and opens the player directly.
        open { it.playLiveById(101) }; playing(101); rule.waitText("Noticias 24")
        key(Key.DirectionDown); playing(102); rule.waitText("Info Latina")
        // Up twice from 102 goes past 101 and wraps to 109, the last channel.
        key(Key.DirectionUp); key(Key.DirectionUp); playing(109)
        // The digit 4 is shown as typed and then tunes channel number 4, id 104.
        key(Key.Four); rule.waitText("4"); playing(104); rule.waitText("Gol Latino")
        key(Key.Menu); listOf("Audio", "Subtítulos", "Velocidad", "Escala", "Info", "Canales", "Guía").forEach { rule.waitText(it) }
        // The live panel offers neither Episodios nor Calidad.
        assertEquals(0, count("Episodios", "Calidad"))
        rule.clickText("Velocidad"); rule.clickText("1.5x"); assertEquals(1.5f, exo().playbackParameters.speed)
        pick("Escala", "Zoom"); assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, pv().resizeMode)
        pick("Canales", "5  Acción 24/7"); playing(105)
        // Choosing "Pista 1" adds an audio override to the track selection.
        pick("Audio", "Pista 1"); assertTrue(exo().trackSelectionParameters.overrides.values.any { it.type == C.TRACK_TYPE_AUDIO })
        pick("Info", "En directo"); rule.clickText("Cerrar")
        // The panel's Guía leads to a replay of channel 105 from three days back.
        pick("Guía", day(-72)); assertEquals("replay" to 105, replay().let { it.type to it.id })
        until { vm.top.let { it is Route.Player && it.live } }; playing(105)   // the replay ended: back on its channel
        // While locked, a tap no longer brings up Opciones; Desbloquear restores it.
        tap(); icon("Bloquear"); tap(); rule.onNodeWithContentDescription("Opciones").assertDoesNotExist()
        icon("Desbloquear"); tap(); rule.onNodeWithContentDescription("Opciones").assertExists()
        // Leaving live playback writes no history.
        rule.runOnIdle { vm.pop() }; assertTrue(hist().isEmpty())
    }

    @Test fun playerVodStartSeekDoubleTapResumeNextAndSaveOnLeaving() {
        open { it.push(Route.Player(listOf(ep(1, 1000), ep(2)), 0, false)) }
        until { exo().currentMediaItem != null }; exo().pause()   // loads slowly; once loaded, Robolectric plays it out at once
        // Playback starts at the item's start position of 1000 ms.
        until { exo().playbackState == Player.STATE_READY }; assertEquals(1000L, exo().currentPosition)
        // Left seeks back but stops at 0 when starting from 1 s.
        key(Key.DirectionLeft); assertEquals(0L, exo().currentPosition)
        // Right seeks forward but stops 1 s before the end; with 2000 ms, 0 becomes 1000.
        key(Key.DirectionRight); assertEquals(exo().duration - 1000, exo().currentPosition)
        sc.onActivity { pv().hideController() }; rule.onAllNodes(isRoot())[0].performTouchInput { doubleClick(centerLeft) }
        // A double tap on the left edge seeks back and shows "⏪ 10 s".
        rule.waitText("⏪ 10 s"); assertEquals(0L, exo().currentPosition)
        key(Key.Enter); playing(2); exo().pause()
        until { exo().playbackState == Player.STATE_READY }; key(Key.DirectionRight)
        rule.runOnIdle { vm.pop() }
        // Leaving saves both episodes: episode 2 at 1000 of 2000 ms after one Right, and episode 1
        // fully played at 2000 of 2000.
        until { hist() == mapOf(20002 to (1000L to 2000L), 20001 to (2000L to 2000L)) }
    }

    @Test fun playerErrorVodPanelEpisodesAndCloseAfterLast() {
        // The first episode's URL cannot be played, so the error message shows.
        open { it.push(Route.Player(listOf(ep(1).copy(url = "${StubServer.base}nada/1.mp4"), ep(2)), 0, false)) }
        rule.waitText("No se pudo reproducir este contenido.")
        // The panel for a non-live list shows Episodios and none of the live-only entries.
        key(Key.Menu); rule.waitText("Episodios"); assertEquals(0, count("Canales", "Guía", "Calidad"))
        rule.clickText("Subtítulos"); rule.clickText("Desactivados")
        // "Desactivados" adds text to the disabled track types.
        assertTrue(C.TRACK_TYPE_TEXT in exo().trackSelectionParameters.disabledTrackTypes)
        // Once Ep 2, the last item, has played, the player closes back to Main.
        pick("Episodios", "Ep 2"); playing(2); until { vm.top == Route.Main }
    }

    @Test fun mobileDataAsksBeforeFirstPlayer() {
        // wifiAlert is set on a Session before the app starts.
        Session(ApplicationProvider.getApplicationContext()).wifiAlert = true
        open {
            val cm = it.getApplication<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
            // The active network is reported as cellular.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(TRANSPORT_CELLULAR) })
            it.playLiveById(101)
        }
        // "Cancelar" keeps Main on top.
        rule.waitText("Aviso"); rule.clickText("Cancelar"); assertEquals(Route.Main, top())
        sc.onActivity { vm.playLiveById(101) }; rule.clickText("Continuar"); assertTrue(top() is Route.Player)
        rule.runOnIdle { vm.pop(); vm.playLiveById(102) }; rule.waitForIdle()
        // The warning is not shown again: the next channel opens the player at once.
        assertEquals(0, count("Aviso")); assertTrue(top() is Route.Player)
    }
}
