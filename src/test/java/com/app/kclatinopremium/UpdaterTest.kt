/*
 * Tests how Updater downloads, verifies, installs and cleans up an update against the stub server.
 * Before each test the server restarts with info.version_code set to 8, so AppInfo describes an
 * update. download tries a list of URLs in turn, reports percentages and checks an MD5. install
 * starts an activity for the file, and markPending with cleanup decides when that file is deleted.
 */
package com.app.kclatinopremium

import com.app.kclatinopremium.ui.freshAndroidxStatics
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var info: AppInfo

    @Before fun start() {
        // Reset before each test, so the ViewModel factory and FileProvider do not keep the
        // previous test's Application and folder.
        freshAndroidxStatics()
        StubServer.start { it.getJSONObject("info").put("version_code", 8) }   // the stub offers an update
        info = runBlocking { Api(StubServer.base, "movil", Session(ctx)).info() }
    }
    @After fun stop() = StubServer.stop()

    @Test fun downloadChecksMd5() = runBlocking<Unit> {
        val pct = mutableListOf<Int>()
        // The expected MD5 is passed in upper case, so the comparison must ignore case.
        val f = Updater.download(ctx, listOf(info.downloadUrl), info.md5.uppercase()) { pct += it }
        assertEquals(8, info.versionCode); assertEquals(File(ctx.filesDir, "updates"), f.parentFile)
        // Progress must end at 100 and never go down, because the list has to equal its own sorted
        // copy.
        assertEquals(info.size, f.length()); assertEquals(100, pct.last()); assertEquals(pct.sorted(), pct)
    }

    @Test fun fallsBackToBackupUrl() = runBlocking<Unit> {
        // The port-1 URL and the empty string both fail to supply the file, so the size can only
        // match if the backup URL was reached.
        val f = Updater.download(ctx, listOf("http://127.0.0.1:1/kc.apk", "", info.backupUrl), info.md5) {}
        assertEquals(info.size, f.length())
    }

    @Test fun md5MismatchFails() {
        val e = assertThrows(UpdateException::class.java) { runBlocking { Updater.download(ctx, listOf(info.downloadUrl), "0".repeat(32)) {} } }
        // A failed check must also leave no file behind in the updates folder.
        assertTrue(e.message!!.contains("MD5")); assertFalse(File(ctx.filesDir, "updates").listFiles()!!.any())
    }

    @Test fun installThenCleanupOnceInstalled() = runBlocking<Unit> {
        val f = Updater.download(ctx, listOf(info.downloadUrl), info.md5) {}
        Updater.install(ctx, f)
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", i.type); assertEquals("content", i.data!!.scheme)
        Updater.markPending(ctx, 8)
        // With version 8 marked pending, cleanup for version 7 keeps the file and only cleanup for
        // version 8 deletes it.
        Updater.cleanup(ctx, 7); assertTrue(f.exists())
        Updater.cleanup(ctx, 8); assertFalse(f.exists())
    }

    @Test fun isApk() {
        assertTrue(Updater.isApk("http://h/app/kc.APK?t=1")); assertFalse(Updater.isApk("http://h/descargar.html"))
        assertFalse(Updater.isApk("http://h/?f=kc.apk"))
    }
}
