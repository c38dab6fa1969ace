/*
 * Launches MainActivity with and without a stored login and checks, by visible text, which screen
 * comes up.
 */
package com.app.kclatinopremium.mobile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.ui.startApp
import com.app.kclatinopremium.ui.waitText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun stop() = StubServer.stop()

    @Test fun withoutSessionShowsLoginForm() {
        // user = null skips the login in startApp, so no session is stored before launch.
        startApp(user = null)
        rule.waitText("Iniciar sesión"); rule.waitText("¿Sin usuario? Activar con código")
    }

    @Test fun withStoredSessionReachesMainScreen() {
        // startApp logs in as "demo" with the password "demo123", built from the user name.
        startApp("demo")
        rule.waitText("Recomendado"); rule.waitText("Películas recientes"); rule.waitText("Yo")
    }
}
