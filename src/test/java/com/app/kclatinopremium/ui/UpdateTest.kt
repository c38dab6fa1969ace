/*
 * Tests the app update flow. offer() starts the app with StubServer's info advertising version 9,
 * named 1.0.8, plus any extra info keys, and waits for the update dialog. The tests cover
 * dismissing and reopening the offer, a forced update, a download that is checked and installed, a
 * checksum mismatch, a background download that is cancelled, and a link that opens as a page.
 * Install and page intents are read from the shadow application's started activities.
 */
package com.app.kclatinopremium.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.mobile.MainActivity
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    @After fun stop() = StubServer.stop()
    // lifecycle keeps its first AndroidViewModelFactory (and so the first test's Application) in a static
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /** Starts the app with the stand-in offering version 9 (1.0.8); [set] changes more info keys. */
    private fun offer(vararg set: Pair<String, Any>) = startApp {
        // it is the served JSON; the extra pairs are put into the same info object after the
        // version keys, so they can override them.
        val i = it.getJSONObject("info").put("version_code", 9).put("version_name", "1.0.8").put("version_changelog", "Mejoras de velocidad")
        set.forEach { (k, v) -> i.put(k, v) }
    }.also { rule.waitText("Nueva versión 1.0.8") }
    /**
     * Waits up to 5 seconds for no node to contain t.
     */
    private fun gone(t: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty() }

    @Test fun bootOffersUpdateLaterClosesMeTabReopens() {
        offer(); rule.waitText("0.2 MB"); rule.waitText("Mejoras de velocidad")
        rule.clickText("Más tarde"); gone("Nueva versión")
        // After "Más tarde" closes the dialog, the offer can still be reached from the Yo tab.
        rule.clickText("Yo"); rule.clickText("Buscar actualización"); rule.waitText("Nueva versión 1.0.8")
    }

    @Test fun forcedUpdateBlocksEmptyScreen() {
        offer("version_force_update" to true); rule.waitText("Esta actualización es obligatoria.")
        // pressBackUnconditionally does not fail if back would close the app; the forced dialog
        // must stay with no "Más tarde" and no tab bar.
        Espresso.pressBackUnconditionally()
        rule.waitText("Nueva versión"); gone("Más tarde")
        assertTrue(rule.onAllNodesWithText("Yo").fetchSemanticsNodes().isEmpty())
    }

    @Test fun downloadFromBackupVerifiesInstallsAndIsCleanedAfterInstall() {
        // The given download URL cannot be reached, so the verified download must come from
        // another source.
        val sc = offer("version_download_url" to "http://127.0.0.1:1/update.apk")
        rule.clickText("Actualizar"); rule.waitText("Descarga completa y verificada.")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals("application/vnd.android.package-archive", i.type)
        // The install intent views the APK through the app's FileProvider with read permission
        // granted.
        assertEquals("com.app.kclatinopremium.fileprovider", i.data!!.authority); assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // "Instalar ahora" must start the same file again rather than download it anew.
        rule.clickText("Instalar ahora"); assertEquals(i.data, shadowOf(app).nextStartedActivity.data)
        assertTrue(File(app.filesDir, "updates/update.apk").exists())
        // Raising the installed versionCode to the offered 9 makes the next start treat the update
        // as installed and delete the updates folder.
        sc.close(); shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 9
        ActivityScenario.launch(MainActivity::class.java); rule.waitText("Recomendado")
        assertFalse(File(app.filesDir, "updates").exists())
    }

    @Test fun wrongMd5ShowsErrorAndRetry() {
        // The MD5 given does not match the served file, so the check must fail and offer a new
        // download.
        offer("version_md5" to "0".repeat(32)); rule.clickText("Actualizar")
        rule.waitText("MD5 no coincide"); rule.waitText("Descargar de nuevo")
    }

    @Test fun backgroundShowsBarAndCancelReturnsToUpdate() {
        // The download must still be running when "Segundo plano" and later "Cancelar descarga"
        // are pressed.
        offer("version_download_url" to "{base}files/slow/update.apk")
        rule.clickText("Actualizar"); rule.waitText("Descargando "); rule.clickText("Segundo plano")
        rule.waitText("Descargando actualización"); rule.clickText("Yo"); rule.clickText("Buscar actualización")
        rule.clickText("Cancelar descarga"); rule.waitText("Actualizar")
        rule.waitUntil(3_000) { !File(app.filesDir, "updates/update.apk").exists() }   // the stopped download drops its file
    }

    @Test fun nonApkLinkOpensAsPage() {
        // A download link that leads to an HTML page is handed to another activity instead of
        // being downloaded.
        offer("version_download_url" to StubServer.base + "static/descargar.html"); rule.clickText("Actualizar")
        assertEquals(StubServer.base + "static/descargar.html", shadowOf(app).nextStartedActivity.dataString)
    }
}
