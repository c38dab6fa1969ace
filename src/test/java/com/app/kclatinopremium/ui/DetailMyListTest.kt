/*
 * Tests the movie and series detail screens and the "Yo" lists of favourites and history, on a
 * tall screen. Each test starts the logged-in app with startApp, takes its AppVM, saves history
 * through vm.api and pushes a Route. Taps are then checked against the Route on top of the stack
 * and against the server's own lists, read through the same Api. Player routes are read and popped
 * at once, so the tests check which items and start positions a button chooses rather than
 * playback. Stopping the stub mid-test checks that a failed write shows a "Sin conexión" toast and
 * undoes the screen change.
 */
package com.app.kclatinopremium.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Saved
import com.app.kclatinopremium.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")   // a tall phone: the whole detail fits without scrolling
class DetailMyListTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun stop() = StubServer.stop()
    /**
     * Set in open from the activity's ViewModelProvider, so it is the same AppVM the screens use.
     */
    private lateinit var vm: AppVM

    /** Starts the app logged in, saves [hist] through the Api and opens [r] (or stays on Main). */
    private fun open(r: Route?, vararg hist: Saved) {
        val sc = startApp()
        rule.waitText("Recomendado")
        sc.onActivity { vm = ViewModelProvider(it)[AppVM::class.java] }
        // History is saved after the main screen shows but before the route is pushed, so the
        // detail screen finds it when it opens.
        runBlocking { hist.forEach { vm.api.saveHistory(it) } }
        if (r != null) sc.onActivity { vm.push(r) }
    }
    /**
     * Reads vm.top on the idle main thread, after pending clicks and recompositions have run.
     */
    private fun top(): Route { var t: Route? = null; rule.runOnIdle { t = vm.top }; return t!! }
    /** Taps [t] and reads the player route it pushed, then leaves it before the player runs (a 2 s stand-in stream would end it). */
    private fun play(t: String): Route.Player {
        // vm.top is read right after the click, and the cast fails the test if the tap pushed any
        // other route.
        tap(t); return (vm.top as Route.Player).also { vm.pop() }
    }
    private fun back() = rule.runOnIdle { vm.pop() }
    /**
     * Returns only the ids of the server's favourites of this type, in the server's order.
     */
    private fun favs(type: String) = runBlocking { vm.api.favorites(type) }.map { it.id }
    private fun tap(t: String) { rule.waitText(t); rule.onAllNodesWithText(t)[0].performClick() }
    /** Taps the poster above the caption [name]. */
    private fun tapPoster(name: String) { rule.waitText(name); rule.onAllNodesWithText(name, useUnmergedTree = true)[0].performTouchInput { click(Offset(centerX, -30f)) }; rule.waitForIdle() }

    @Test fun movieDetailPlaysFavouritesTrailerAndSimilar() {
        open(Route.VodDetail(1006, "", ""))
        rule.waitText("El Último Verano"); rule.waitText("2023  •  ★ 8.6  •  91 min  •  Drama")
        rule.waitText("Reparto: "); rule.waitText("Dirección: ")
        tap("Ver más"); rule.clickText("Cerrar")
        // Without history, the play button starts the movie alone at 0 ms.
        play("▶ Reproducir").let { assertEquals(listOf(1006 to 0L), it.items.map { i -> i.id to i.startMs }) }
        tap("☆ Favorito"); rule.waitText("★ En favoritos")
        // The label flips first; the wait then checks that the server received the change too.
        rule.waitUntil(5000) { favs("vod") == listOf(1006) }
        tap("★ En favoritos"); rule.waitText("☆ Favorito")
        rule.waitUntil(5000) { favs("vod").isEmpty() }
        tap("Tráiler")
        val i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The trailer leaves the app as an ACTION_VIEW intent on the server's media URL.
        assertEquals(Intent.ACTION_VIEW to "${StubServer.base}media/trailer/1006.wav", i.action to i.dataString)
        tapPoster("Cartas al Mar")
        assertEquals(1007, (top() as Route.VodDetail).id)
    }

    @Test fun movieResumeWindow() {
        // Movie 1006 is saved at 65 s of 600 s, about 11 %, and movie 1007 at 570 s of 600 s,
        // exactly 95 %.
        open(Route.VodDetail(1006, "", ""), Saved("vod", 1006, "V", "", 65_000, 600_000), Saved("vod", 1007, "C", "", 570_000, 600_000))
        // 65 000 ms is shown as 1:05, and "Continuar" resumes at that position.
        assertEquals(65_000L, play("Continuar (1:05)").items[0].startMs)
        assertEquals(0L, play("Desde el inicio").items[0].startMs)
        rule.runOnIdle { vm.push(Route.VodDetail(1007, "", "")) }   // 95 % watched: no resume
        rule.waitText("Cartas al Mar: drama"); rule.waitText("▶ Reproducir")   // short plot: no "Ver más"
        assertEquals(0, rule.onAllNodes(hasText("Desde el inicio") or hasText("Ver más")).fetchSemanticsNodes().size)
    }

    @Test fun seriesDetailSeasonsRangesEpisodesAndNoSeasons() {
        open(Route.SeriesDetail(2000, "", ""))
        // The player gets 44 episodes, with T1 E1 at index 0.
        play("▶ Reproducir T1 E1").let { assertEquals(44 to 0, it.items.size to it.index) }
        // Episode 33 sits at index 32 of that list and starts at 0 because it has no history.
        tap("31-34"); play("Episodio 33").let { assertEquals(32 to 0L, it.index to it.items[32].startMs) }
        tap("Temporada 2"); rule.waitText("Episodio 10")
        // After switching to Temporada 2, the season-one chip "1-30" is gone.
        assertEquals(0, rule.onAllNodesWithText("1-30").fetchSemanticsNodes().size)
        tap("☆ Favorito"); rule.waitUntil(5000) { favs("series") == listOf(2000) }
        back(); rule.runOnIdle { vm.push(Route.SeriesDetail(2003, "", "")) }
        rule.waitText("Esta serie aún no tiene episodios.")
    }

    @Test fun seriesContinueNextAndProgress() {
        // Id of the episode the detail labels T1 E3; its Saved entry carries "2000", the series
        // id.
        val ep = 20001003
        open(Route.SeriesDetail(2000, "", ""), Saved("series", ep, "E3", "", 120_000, 2_700_000, "2000"))
        // 120 000 of 2 700 000 ms is shown as 2:00, and the player opens at index 2 at that
        // position.
        play("▶ Continuar T1 E3 (2:00)").let { assertEquals(2 to 120_000L, it.index to it.items[2].startMs) }
        rule.onNode(hasAnySibling(hasText("Episodio 3")) and SemanticsMatcher("progress bar") {   // the row of E3 shows its progress
            (it.config.getOrElseNullable(ProgressBarRangeInfo) { null }?.current ?: 0f) > 0f }, useUnmergedTree = true).assertExists()
        // Tapping the episode row itself also resumes at the saved position.
        assertEquals(120_000L, play("Episodio 3").items[2].startMs)
        // "Desde el inicio" restarts from the first item at 0.
        play("Desde el inicio").let { assertEquals(0 to 0L, it.index to it.items[0].startMs) }
        back()
        // 2 650 000 of 2 700 000 ms is about 98 %, so E3 counts as watched and the button moves on
        // to E4, at index 3.
        runBlocking { vm.api.saveHistory(Saved("series", ep, "E3", "", 2_650_000, 2_700_000, "2000")) }
        rule.runOnIdle { vm.push(Route.SeriesDetail(2000, "", "")) }
        assertEquals(3, play("▶ Siguiente T1 E4").index)
        back(); runBlocking { vm.api.saveHistory(Saved("series", 20002010, "E", "", 2_700_000, 2_700_000, "2000")) }
        rule.runOnIdle { vm.push(Route.SeriesDetail(2000, "", "")) }   // the last episode finished: it plays again
        // T2 E10 is item 44 of 44 (index 43), so the list runs through both seasons in order.
        assertEquals(43, play("▶ Siguiente T2 E10").index)
    }

    @Test fun myListFavourites() {
        open(null)
        // Saved in the order 1000, 1001, 1002.
        runBlocking { listOf(1000, 1001, 1002).forEach { vm.api.setFavorite("vod", it, "Fav $it", "", true) } }
        rule.clickText("Yo"); rule.clickText("Favoritos"); rule.waitText("Fav 1001")
        tapPoster("Fav 1000"); assertEquals(1000, (top() as Route.VodDetail).id)
        back(); rule.waitText("Fav 1002")
        // The first trash icon belongs to Fav 1002; the second click confirms in the dialog.
        rule.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        rule.onNode(hasText("Eliminar") and hasClickAction()).performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Fav 1002").fetchSemanticsNodes().isEmpty() }
        // The remaining favourites come back in the reverse of their saving order.
        assertEquals(listOf(1001, 1000), favs("vod"))
        // A long press on Fav 1001 starts a selection; tapping Fav 1000 adds it, so the button
        // reads "Eliminar (2)".
        rule.waitText("Fav 1001"); rule.onNodeWithText("Fav 1001", useUnmergedTree = true).performTouchInput { longClick(Offset(centerX, -30f)) }
        tapPoster("Fav 1000"); rule.clickText("Eliminar (2)")
        rule.waitText("Aún no tienes favoritos."); assertEquals(emptyList<Int>(), favs("vod"))
    }

    @Test fun myListHistoryPlaysLiveAndClears() {
        open(null, Saved("live", 101, "Canal uno", ""), Saved("series", 20001003, "Ep tres", "", 5_000, 600_000, "2000"))
        rule.clickText("Yo"); rule.clickText("Historial")
        tapPoster("Ep tres"); assertEquals(2000, (top() as Route.SeriesDetail).id)   // an episode opens its series
        back()
        // A live history entry plays channel 101 live instead of opening a detail.
        tapPoster("Canal uno"); rule.waitUntil(5000) { (top() as? Route.Player)?.let { it.live && it.items[it.index].id == 101 } == true }
        back(); rule.clickText("Borrar todo")
        rule.onAllNodes(hasText("Borrar todo") and hasClickAction())[1].performClick()
        rule.waitText("Tu historial está vacío."); assertEquals(0, runBlocking { vm.api.history() }.size)
        rule.clickText("Favoritos"); rule.waitText("Aún no tienes favoritos.")
    }

    @Test fun favouriteFailureReverts() {
        open(Route.VodDetail(1006, "", "")); rule.waitText("☆ Favorito")
        // The stub is stopped only after the screen has loaded, so only the favourite write fails.
        StubServer.stop(); tap("☆ Favorito")
        // Calling waitForIdle inside the condition lets the failed call and its toast run between
        // checks.
        rule.waitUntil(5000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast()?.startsWith("Sin conexión") == true }
        // After the failure, the label must revert to the unfavourited state.
        rule.waitText("☆ Favorito")
    }

    @Test fun failedDeleteKeepsList() {
        open(null)
        runBlocking { vm.api.setFavorite("vod", 1000, "Fav 1", "", true) }
        rule.clickText("Yo"); rule.clickText("Favoritos"); rule.waitText("Fav 1")
        StubServer.stop()
        rule.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        rule.onNode(hasText("Eliminar") and hasClickAction()).performClick()
        rule.waitUntil(5000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast()?.startsWith("Sin conexión") == true }
        // The item stays listed when its delete request fails.
        rule.waitText("Fav 1")
    }
}
