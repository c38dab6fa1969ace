/*
 * Tests the main screen, the Películas and Series tabs, search and the adult filter. start()
 * launches the stub with an icon URL for posters, logs in and runs prep through a new Api before
 * MainActivity opens. That way history and settings are already on the server when the screens
 * first load. Helpers read the route on top of the AppVM's stack, press back through the
 * activity's dispatcher, and find posters by content description. The last test builds an AppVM
 * directly to pin down the word rule of the adult filter.
 */
package com.app.kclatinopremium.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Api
import com.app.kclatinopremium.Cat
import com.app.kclatinopremium.Saved
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.Settings
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.mobile.MainActivity
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")   // room for all of Recomendado's rows
class HomeMediaSearchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>
    /**
     * adultRuleMatchesWordsNotParts never launches an activity, so app may be unassigned.
     */
    @After fun stop() { if (::app.isInitialized) app.close(); StubServer.stop() }

    private val icon = "http://127.0.0.1:1/p.png"   // posters get an image, so a tile is found by its description
    private fun api() = Api(StubServer.base, "movil", Session(ApplicationProvider.getApplicationContext()))
    /** Like startApp, with icons and with server-side state (history, settings) prepared through Api before launch. */
    private fun start(user: String = "demo", prep: suspend Api.() -> Unit = {}) {
        StubServer.start { it.put("icon", icon) }; freshAndroidxStatics()
        // The login runs before prep, so the history and settings calls are made as that user.
        runBlocking { api().apply { login(user, user + "123"); prep() } }
        app = ActivityScenario.launch(MainActivity::class.java)
    }
    /**
     * onActivity runs its block on the main thread before returning, so v is set when it is
     * returned.
     */
    private fun vm(): AppVM { lateinit var v: AppVM; app.onActivity { v = ViewModelProvider(it)[AppVM::class.java] }; return v }
    /**
     * waitForIdle lets the last click's navigation settle before the route is read.
     */
    private fun top(): Route { rule.waitForIdle(); return vm().top }
    /**
     * Goes through the back dispatcher, as the system back key would, rather than popping the
     * AppVM.
     */
    private fun back() { app.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun poster(name: String) { rule.waitText(name); rule.onAllNodesWithContentDescription(name)[0].performClick(); rule.waitForIdle() }
    /**
     * performScrollTo brings a chip that sits off-screen in the scrolling row into view before the
     * click.
     */
    private fun tab(name: String) { rule.waitText(name); rule.onAllNodesWithText(name)[0].performScrollTo().performClick() }
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)
    /**
     * The last node that can scroll to an index is taken as the media grid.
     */
    private fun grid() = rule.onAllNodes(hasScrollToIndexAction()).onLast()

    @Test fun homeHeaderExpiryTickerAndCategoryTab() {
        start("corto")
        // The "corto" account's expiry comes from expires_in_days in the stub data and shows here
        // as 5 days.
        rule.waitText("Tu cuenta vence en 5 día"); rule.waitText("Bienvenido: estrenos cada semana.")
        rule.waitText("Películas recientes")
        assertFalse(shown("Continuar viendo"))   // no history: the row is not drawn
        // A category tab replaces the recent rows with that category's titles.
        tab("Drama"); rule.waitText("Cartas al Mar"); assertFalse(shown("Películas recientes"))
        rule.clickText("Buscar"); rule.waitText("Canales, películas o series")
        assertEquals(Route.Section(Tab.Search), top())
        back()
        rule.onNodeWithContentDescription("Filtrar").performClick()
        // The filter icon opens Movies with the "filter" section argument.
        assertEquals(Route.Section(Tab.Movies, "filter"), top()); rule.waitText("Todos los años")
    }

    @Test fun expiredAccountSaysSo() {
        // The second account, the one "corto" uses, is set to expire 3 days in the past before
        // launch.
        app = startApp("corto") { it.getJSONArray("accounts").getJSONObject(1).put("expires_in_days", -3) }
        rule.waitText("Tu cuenta ya venció")
    }

    @Test fun recommendedBannerAndContinueWatching() {
        start {
            // Both a live channel and a movie at 5 s of 90 s are expected in "Continuar viendo".
            saveHistory(Saved("live", 101, "Noticias 24", icon, 0, 0, ""))
            saveHistory(Saved("vod", 1000, "Fuego Cruzado", icon, 5000, 90000, ""))
        }
        rule.waitText("Continuar viendo"); rule.waitText("Series recientes"); rule.waitText("Mejor valoradas")
        rule.onAllNodes(hasClickAction() and hasText("Clásico del cine", substring = true))[0].performClick()   // the banner
        // The banner title may be any of ids 1067 to 1072, so only the range is checked.
        assertTrue((top() as Route.VodDetail).id in 1067..1072); back()
        poster("Fuego Cruzado")
        assertEquals(1000, (top() as Route.VodDetail).id); back()
        poster("Noticias 24")
        // A live history entry starts the player on channel 101 instead of opening a detail.
        rule.waitUntil(10_000) { (vm().top as? Route.Player)?.let { it.live && it.items[it.index].id == 101 } == true }
    }

    @Test fun mediaTabsPageRetryFilterAndOpen() {
        start()
        rule.waitText("Inicio")
        rule.onAllNodesWithText("Series").onLast().performClick()
        poster("La Frontera"); assertTrue(top() is Route.SeriesDetail); back()
        rule.onAllNodesWithText("Películas").onLast().performClick()
        rule.waitText("Clásico del cine 64")
        StubServer.stop()   // page 2 fails, then the retry reaches a fresh server
        grid().performScrollToIndex(59)
        // The scroll is retried until the grid has an item at index 60, after which the failure
        // message is expected.
        rule.waitUntil(15_000) { runCatching { grid().performScrollToIndex(60) }.isSuccess }
        rule.waitText("Sin conexión")
        // A restarted stub has fresh in-memory state, so the account logs in again before
        // "Reintentar".
        StubServer.start { it.put("icon", icon) }; runBlocking { api().login("demo", "demo123") }
        rule.clickText("Reintentar")
        // Reaching index 72 shows that the retried page has loaded.
        rule.waitUntil(15_000) { runCatching { grid().performScrollToIndex(72) }.isSuccess }
        rule.waitText("Fuego Cruzado")
        rule.clickText("Comedia"); rule.waitText("Boda Imposible")   // from page 1 again
        assertFalse(shown("Clásico del cine"))
        // The second index-scrollable list is the year row; its index is computed from the current
        // year, so the 2018 chip stays reachable as the row grows.
        rule.onAllNodes(hasScrollToIndexAction())[1].performScrollToIndex(1 + Calendar.getInstance().get(Calendar.YEAR) - 2018)
        // Filtering Comedia by 2018 must hide Boda Imposible and still offer El Tío Viajero, id
        // 1005.
        rule.clickText("2018"); rule.waitUntil(10_000) { !shown("Boda Imposible") }
        poster("El Tío Viajero")
        assertEquals(1005, (top() as Route.VodDetail).id)
    }

    @Test fun searchPlaysChannelsOpensTitlesAndSaysNone() {
        start()
        rule.clickText("Buscar")
        search("ca")
        // The lowercase query "ca" finds "Canal" and "Casa", so matching ignores case.
        rule.waitText("Canal Erótico"); rule.waitText("Risas en Casa")
        poster("Cartas al Mar"); assertTrue(top() is Route.VodDetail); back()
        search("ca"); poster("Risas en Casa"); assertTrue(top() is Route.SeriesDetail); back()
        // A series result opens SeriesDetail, while a channel goes straight to the Player.
        search("ca"); rule.clickText("Canal Erótico"); assertTrue(top() is Route.Player); back()
        search("zzzz"); rule.waitText("Sin resultados para «zzzz»")
    }

    @Test fun adultFilterHidesUntilPinUnlock() {
        // The Settings saved here hide adult content until pinUnlocked is set, as the checks that
        // follow show.
        start { saveSettings(Settings(true, "1234", true)); saveHistory(Saved("vod", 1008, "Noche Sexy", icon, 1, 2, "")) }
        // The filter hides both the adult category tab and a history entry whose name it blocks.
        rule.waitText("Películas recientes"); assertFalse(shown("Adultos +18") || shown("Continuar viendo"))
        rule.clickText("Buscar"); search("noche"); rule.waitText("Sin resultados")
        // pinUnlocked is set on the AppVM directly, skipping the PIN dialog.
        app.onActivity { ViewModelProvider(it)[AppVM::class.java].pinUnlocked = true }
        rule.waitText("Noche Sexy"); back(); rule.waitText("Continuar viendo")
        // In the adult tab, "Continuar viendo" goes away and the category's titles show.
        tab("Adultos +18"); rule.waitUntil { !shown("Continuar viendo") }; rule.waitText("Noche Sexy")
    }

    @Test fun adultRuleMatchesWordsNotParts() {
        // Built without an activity, to test the filter functions on their own.
        val v = AppVM(ApplicationProvider.getApplicationContext())
        assertTrue(v.nameAllowed("Noche Sexy"))   // filter off
        v.settings = Settings(true, "", true)
        // The accented, upper-case "ERÓTICO" is still blocked, so case does not matter.
        assertFalse(v.catAllowed(Cat("4", "Adultos +18"))); assertFalse(v.nameAllowed("Hot Movies")); assertFalse(v.nameAllowed("Canal ERÓTICO"))
        // "Hotel" contains "Hot" yet passes, because the rule matches whole words.
        assertTrue(v.nameAllowed("Hotel Central")); assertTrue(v.catAllowed(Cat("1", "Noticias")))
        v.pinUnlocked = true; assertTrue(v.nameAllowed("XXX"))
    }
}
