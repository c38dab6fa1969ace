/*
 * Drives the "Yo" tab of MainActivity under Robolectric through Compose test nodes. It checks what
 * the tab shows for StubServer's accounts, and that its actions reach StubServer, the clipboard,
 * the cache folder or started activities. Most tests begin with me(), which starts the app as a
 * user and opens the tab. The other helpers tap by substring text, flip switches by index, enter a
 * PIN, and read the saved settings back from StubServer through Api. stop() shuts StubServer down
 * after each test, so every test starts its own.
 */
package com.app.kclatinopremium.ui

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Api
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.mobile.MainActivity
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    /**
     * The empty rule launches no activity of its own; it attaches to whichever activity startApp
     * or ActivityScenario brings up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @After fun stop() = StubServer.stop()
    // lifecycle keeps its first AndroidViewModelFactory (and so the first test's Application) in a static
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Returns the scenario from startApp, so a test can later reach the activity or close it;
     * waiting for the thanks line proves the tab has loaded.
     */
    private fun me(user: String = "demo") = startApp(user).also { rule.clickText("Yo"); rule.waitText("Gracias por elegir") }
    /**
     * Clicks the first node that contains t, not one that equals it. performScrollTo fails on a
     * node with no scrollable parent, so runCatching lets the click go ahead either way.
     */
    private fun tap(t: String) { rule.waitText(t); rule.onAllNodesWithText(t, substring = true)[0].run { runCatching { performScrollTo() }; performClick() }; rule.waitForIdle() }
    private fun toggle(i: Int) { rule.onAllNodes(isToggleable())[i].performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * Polls for up to 5 seconds until the latest toast equals t exactly; an earlier toast with the
     * same text would also pass.
     */
    private fun toast(t: String) = rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == t }
    /**
     * onNode needs exactly one node with a set-text action, so it only works while the PIN
     * dialog's single field is on screen.
     */
    private fun pin(p: String) { rule.onNode(hasSetTextAction()).performTextInput(p); tap("Aceptar") }
    /**
     * Reads settings through a new Api on the same Application and blocks the test thread, so
     * assertions see what StubServer stored rather than what the UI shows.
     */
    private fun server() = runBlocking { Api(StubServer.base, "movil", Session(app)).settings() }
    /**
     * Checks once without waiting, so call it only after the screen has settled.
     */
    private fun none(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty()
    /**
     * Each call takes the next started activity off the shadow's queue and returns its data
     * string, or null if no activity was started.
     */
    private fun opened() = shadowOf(app).nextStartedActivity?.dataString

    /**
     * The "corto" account has 5 days left, so the header shows its end date and a warning. It has
     * no M3U list yet and no device limit, so the info dialog shows no "Dispositivos" row.
     */
    @Test fun headerWarnsShortAccountWithoutM3u() {
        me("corto"); rule.waitText("corto")
        rule.waitText("Vigencia: " + LocalDate.now().plusDays(5)); rule.waitText("Vence en 5 día(s)")
        tap("Lista M3U"); rule.waitText("No disponible todavía"); tap("Cerrar")
        tap("Información de usuario"); rule.waitText("Básico"); assertTrue(none("Dispositivos"))   // no device limit
    }

    @Test fun userInfoDialog() {
        me(); assertTrue(none("Vence en"))   // 30 days left: no warning
        tap("Información de usuario")
        // The device code in the dialog is the Session's deviceId in upper case.
        listOf("demo", "Premium", "Activa", "1 / 2", "1 de 3 en uso", Session(app).deviceId.uppercase()).forEach { rule.waitText(it) }
    }

    @Test fun historyAndFavouritesOpenMyList() {
        val sc = me(); tap("Historial"); rule.waitText("Tu historial está vacío.")
        // Back leaves the list screen; tapping Yo again makes sure Favoritos is tapped on the tab
        // rather than elsewhere.
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; tap("Yo"); tap("Favoritos"); rule.waitText("Aún no tienes favoritos.")
    }

    @Test fun renewShowsSupportQrAndOpensPayLink() {
        me(); tap("Renovar / Comprar"); rule.waitText("Soporte: soporte@kc.example")
        rule.onNodeWithContentDescription("QR").assertExists(); tap("Abrir enlace")
        assertEquals(StubServer.base + "static/renovar.html", opened())
    }

    @Test fun updateCheckWithoutNewVersion() { me(); tap("Buscar actualización"); toast("Ya tienes la última versión") }

    /**
     * Creating a PIN also turns on restriction on the server. Changing the PIN first asks for the
     * current one: a wrong PIN gives a toast and is cancelled, and the right one leads to the
     * create step.
     */
    @Test fun parentalPinCreateThenChange() {
        me(); tap("Sin PIN"); pin("1234"); rule.waitText("PIN activo")
        assertEquals("1234" to true, server().let { it.pin to it.restricted })
        tap("PIN activo"); rule.waitText("Introduce tu PIN actual"); pin("9999"); toast("PIN incorrecto")
        tap("Cancelar")
        tap("PIN activo"); pin("1234"); rule.waitText("Crea un PIN"); pin("5678")
        // The new PIN is saved without blocking the UI, so the test polls StubServer until it
        // holds 5678.
        rule.waitUntil { server().pin == "5678" }
    }

    @Test fun switchesAreSavedAndShownOnNewStart() {
        val sc = me()
        toggle(0); toggle(2); toggle(3)        // EPG off, vibration off, Wi-Fi alert on
        toggle(1); rule.waitText("Crea un PIN"); pin("1234")   // hide adult asks for a PIN first
        rule.waitUntil { server().let { !it.isEpg && it.restricted } }
        toggle(1); rule.waitText("para desactivar"); pin("1234")
        rule.waitUntil { !server().restricted }
        sc.close(); ActivityScenario.launch(MainActivity::class.java)
        rule.clickText("Yo"); rule.waitText("Gracias por elegir")
        val on = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.ToggleableState].name }
        assertEquals(listOf("Off", "Off", "Off", "On"), on)
    }

    @Test fun cacheM3uPrivacy() {
        // A file put into cacheDir must be gone after "Limpiar caché".
        me(); val f = File(app.cacheDir, "x").apply { writeText("x") }
        tap("Limpiar caché"); toast("Caché limpiada"); assertFalse(f.exists())
        tap("Lista M3U"); tap("Copiar lista"); toast("Lista copiada")
        assertEquals(StubServer.base + "m3u/demo.m3u", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("Cerrar"); tap("Política de privacidad"); assertEquals(StubServer.base + "static/flujo_protocol.html", opened())
    }

    @Test fun settingsSection() {
        val sc = startApp(); rule.waitText("Recomendado")
        // Opens the Settings section by pushing a route straight onto the activity's AppVM instead
        // of tapping through the UI.
        sc.onActivity { ViewModelProvider(it)[AppVM::class.java].push(Route.Section(Tab.Settings)) }
        rule.waitText("Mi cuenta"); rule.waitText("Premium")
        tap("Crear PIN"); pin("4321"); rule.waitText("Bloqueo activo.")
        // On this screen toggle(1) is the lock switch; turning it off needs the PIN just created.
        toggle(1); rule.waitText("para desactivar"); pin("4321")
        rule.waitUntil { !server().restricted }
    }
}
