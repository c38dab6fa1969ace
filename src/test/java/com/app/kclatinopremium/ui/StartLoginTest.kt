/*
 * Covers MainActivity's boot, login, logout, activation by code and back navigation under
 * Robolectric against StubServer. fresh() runs freshAndroidxStatics before every test, and stop()
 * shuts StubServer down after it. The helpers tap the first node whose whole text matches, scroll
 * to and press a single node, retype a field found by its label, and wait until a text is gone.
 * session builds a new Session on each read, so checks see stored state.
 */
package com.app.kclatinopremium.ui

import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.mobile.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartLoginTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun stop() = StubServer.stop()
    @Before fun fresh() = freshAndroidxStatics()
    /**
     * A getter, not a stored value, so every use reads the Session afresh after the app has
     * changed it.
     */
    private val session get() = Session(ApplicationProvider.getApplicationContext())

    /**
     * Matches the whole text, unlike MeTabTest's substring tap, and clicks the first of several
     * matches.
     */
    private fun tap(text: String) { rule.waitText(text); rule.onAllNodesWithText(text)[0].performClick(); rule.waitForIdle() }
    /**
     * onNodeWithText fails unless exactly one node matches, so the text must be unique on screen.
     */
    private fun press(text: String) { rule.onNodeWithText(text).performScrollTo().performClick(); rule.waitForIdle() }
    /**
     * Clears the field before typing, so a second call with the same label replaces the value
     * instead of adding to it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }
    /**
     * Waits up to 15 seconds, because a tab switch can keep the old screen's nodes for a while.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun bootUnreachableThenMaintenanceThenLogin() {
        // Starting and then stopping StubServer before launch leaves the app facing a server that
        // does not answer, which gives the offline screen.
        StubServer.start(); StubServer.stop()
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitText("Sin conexión con el servidor")
        // The lambda edits the served JSON before it is sent, here turning on maintenance; the
        // next plain start() serves it unchanged.
        StubServer.start { it.getJSONObject("info").put("maintenance_enabled", true) }
        tap("Reintentar")
        rule.waitText("Mantenimiento"); rule.waitText("Estamos en mantenimiento.")
        StubServer.start()
        tap("Reintentar")
        rule.waitText("Iniciar sesión")
    }

    @Test fun bootWithRefusedSessionGoesToLogin() {
        // StubServer refuses this token at boot, so the app must drop back to login and clear the
        // logged-in state.
        session.token = "caducado"
        startApp(user = null)
        rule.waitText("¿Ya tienes usuario?")
        assertFalse(session.loggedIn)
    }

    @Test fun logInWithPassword() {
        startApp(user = null)
        rule.waitText("¿Ya tienes usuario?")
        type("Usuario", "corto")
        // With the user but no password filled in, the form refuses locally; the wrong password
        // then gets the server's refusal, and "corto123" logs in.
        press("Iniciar sesión"); rule.waitText("Escribe usuario y contraseña.")
        type("Contraseña", "mala")
        press("Iniciar sesión"); rule.waitText("Usuario o contraseña incorrectos")
        type("Contraseña", "corto123")
        press("Iniciar sesión"); rule.waitText("Películas recientes")
        tap("Yo")
        rule.waitText("corto"); rule.waitText("Vigencia: ${LocalDate.now().plusDays(5)}"); rule.waitText("Vence en 5 día(s)")
    }

    @Test fun logOutFromMeTabStaysLoggedOut() {
        val first = startApp("demo")
        tap("Yo")
        rule.waitText("Cerrar sesión"); press("Cerrar sesión")
        tap("Salir")
        rule.waitText("¿Ya tienes usuario?")
        first.close()
        // A new launch must still show login, so logout cleared the stored session and did not
        // just change the screen.
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitText("¿Ya tienes usuario?")
        assertFalse(session.loggedIn)
    }

    @Test fun activateByCode() {
        startApp(user = null)
        rule.waitText("¿Sin usuario?"); press("¿Sin usuario? Activar con código")
        val code = session.deviceId.uppercase()
        // The code is shown in groups of four characters; an id of "AB12CD34" would show as "AB12
        // CD34".
        rule.waitText(code.chunked(4).joinToString(" "))
        rule.onNodeWithContentDescription("QR").assertExists()
        // Posts the activation form straight to StubServer; after that the app, which waits up to
        // 30 seconds, must log itself in as demo.
        val c = URL(StubServer.base + "activar").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("code=$code&name=demo&password=demo123".toByteArray()) }
        assertTrue(c.inputStream.bufferedReader().readText().contains("Dispositivo activado"))
        rule.waitText("Películas recientes", 30_000)
    }

    @Test fun backPopsRoutesThenTabsThenLeaves() {
        val sc = startApp("demo")
        lateinit var act: Activity
        sc.onActivity { act = it }
        // Goes through the activity's OnBackPressedDispatcher, as a system back press does, then
        // lets Compose settle.
        val back = { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        rule.waitText("Películas recientes")
        tap("Buscar"); gone("Películas recientes")
        back(); rule.waitText("Películas recientes")
        tap("Yo"); gone("Películas recientes")
        back(); rule.waitText("Películas recientes")
        assertFalse(act.isFinishing)
        // On the home tab the first back press only shows a toast and opens a short window in
        // which a second press exits.
        back()
        assertEquals("Pulsa de nuevo para salir", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100)   // the window is timed by the wall clock
        back()
        // The late press counts as a new first press, so a second toast is shown and the activity
        // stays; the next press, inside the new window, finishes it.
        assertFalse(act.isFinishing); assertEquals(2, ShadowToast.shownToastCount())
        back()
        assertTrue(act.isFinishing)
    }
}
