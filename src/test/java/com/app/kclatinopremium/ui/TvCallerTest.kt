/*
 * Checks the TV layout and navigation. startTv starts StubServer and resets androidx statics. It
 * can then log in with the user name followed by "123" and run a setup hook, then builds a
 * ComponentActivity and returns its AppVM, so tests can read or pop the top route. The Config
 * qualifiers fix a 960 by 540 dp landscape television screen. Some tests compare node bounds to
 * check that parts sit side by side.
 */
package com.app.kclatinopremium.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Api
import com.app.kclatinopremium.Saved
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The TV caller: a plain ComponentActivity that shows AppRoot with isTv = true against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvCallerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var tv: ActivityController<ComponentActivity>? = null
    @After fun stop() { tv?.pause()?.stop()?.destroy(); StubServer.stop() }

    /**
     * StubServer must start before Api is built from its base; logging in before setContent means
     * AppRoot starts with a session, or on the login screen when user is null.
     */
    private fun startTv(user: String? = "demo", before: suspend (Api) -> Unit = {}): AppVM {
        StubServer.start()
        freshAndroidxStatics()
        val api = Api(StubServer.base, "tv", Session(ApplicationProvider.getApplicationContext()))
        if (user != null) runBlocking { api.login(user, user + "123"); before(api) }
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { tv = it }.get()
        act.setContent { AppRoot(AppConfig(StubServer.base, "tv", true, 7, "1.0.6", "KC TV")) }
        return ViewModelProvider(act)[AppVM::class.java]
    }

    private fun tile(label: String) {
        // Finds the scrollable container that holds the "24/7" tile and scrolls it to label, so
        // this only works on the main tile screen.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("24/7"))).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick(); rule.waitForIdle()
    }

    /**
     * Uses the on-screen "Atrás" button, not the system back.
     */
    private fun back() { rule.onNodeWithContentDescription("Atrás").performClick(); rule.waitForIdle() }
    private fun box(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
    /**
     * Asserts at once, with no waiting, that no node shows text; text is also the failure message.
     */
    private fun gone(text: String) = assertEquals(text, 0, rule.onAllNodesWithText(text).fetchSemanticsNodes().size)

    @Test fun mainTilesOverHomeRowsOpenEverySection() {
        startTv { it.saveHistory(Saved("vod", 1, "Fuego Cruzado", "", 60_000, 600_000)) }
        rule.waitText("Continuar viendo"); rule.waitText("Películas recientes")
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Películas recientes"))).performScrollToNode(hasText("Series recientes"))
        // Focus is given after the first frames, so the test waits for any focused node before
        // checking it is the Inicio tile.
        rule.waitUntil(5_000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isFocused()).assert(hasText("Inicio"))
        // Each pair is a tile and a text that only its section shows; after each one, back must
        // return to the tile screen.
        for ((label, shows) in listOf("Inicio" to "Películas recientes", "En vivo" to "★ Favoritos", "Películas" to "Todos los años",
            "Series" to "La Frontera", "Buscar" to "Canales, películas o series", "Mi lista" to "Aún no tienes favoritos.",
            "Ajustes" to "Android TV")) {
            tile(label); rule.waitText(shows); back(); rule.waitText("24/7")
        }
    }

    @Test fun liveSectionFiltersByCategoryFavouritesAnd247() {
        val vm = startTv()
        rule.waitText("24/7"); tile("En vivo"); rule.waitText("Noticias 24")
        assertTrue(box("Deportes").top > box("Todos").top && box("Noticias 24").left > box("Todos").right)
        rule.onNodeWithText("Deportes").performClick(); rule.waitText("Gol Latino"); gone("Noticias 24")
        // Clicks the second star; only Gol Latino stays in favourites later, so the star marks
        // that channel.
        rule.onAllNodesWithText("☆")[1].performClick()
        rule.waitUntil(5_000) { Thread.sleep(50); rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Añadido a favoritos" }
        rule.onNodeWithText("★ Favoritos").performClick(); rule.waitForIdle(); gone("Deportes Max")
        rule.onNodeWithText("Gol Latino").performClick(); rule.waitForIdle()
        // Clicking a channel pushes a Player route whose item at index is that channel, with live
        // set.
        val top = vm.top as Route.Player
        assertEquals("Gol Latino", top.items[top.index].title); assertTrue(top.live)
        // vm.pop removes the player route directly, back returns to the tiles, and the 24/7 tile
        // must list only 24/7 channels.
        vm.pop(); back(); tile("24/7")
        rule.waitText("Acción 24/7"); rule.waitText("Cine 24/7"); gone("Noticias"); gone("Gol Latino")
    }

    @Test fun loginShowsActivationBesidePasswordForm() {
        startTv(user = null)
        rule.waitText("Activa este dispositivo")
        val qr = rule.onNodeWithContentDescription("QR").fetchSemanticsNode().boundsInRoot
        val form = box("¿Ya tienes usuario?")
        // The QR sits wholly to the left of the login form and reaches below its top, so the two
        // share a row.
        assertTrue(qr.right < form.left && qr.bottom > form.top)
    }

    @Test fun detailShowsPosterBesideText() {
        val vm = startTv()
        // Opens the first clickable item whose text contains ★ on the home rows, which leads to a
        // VOD detail.
        rule.waitText("Películas recientes"); rule.onAllNodes(hasClickAction() and hasText("★", substring = true))[0].performClick()
        rule.waitText("▶ Reproducir")
        assertTrue(box((vm.top as Route.VodDetail).name).left > 250f)  // 220 dp poster + 32 dp padding + 28 dp gap
    }
}
