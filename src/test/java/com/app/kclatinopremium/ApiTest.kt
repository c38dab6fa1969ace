/*
 * Exercises Api end to end against StubServer over HTTP, under Robolectric so that Session gets a
 * real application context. The server starts before each test and stops after it. Each test that
 * needs an account logs in first, so the session state set by login is what later calls send. The
 * tests cover public info, login and device linking, the handling of a 401, list paging and
 * filters, details and search, favorites, history, settings and EPG data.
 */
package com.app.kclatinopremium

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Api against the backend stand-in (stubs/server.py). */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val session = Session(RuntimeEnvironment.getApplication())
    private val api = Api(StubServer.base, "movil", session)

    @Before fun start() = StubServer.start()
    @After fun stop() = StubServer.stop()

    /**
     * Runs the suspend block to completion, asserts that it throws ApiException, and returns the
     * exception so the test can check its code and message.
     */
    private fun fails(block: suspend () -> Unit) = assertThrows(ApiException::class.java) { runBlocking { block() } }
    private fun login() = runBlocking { api.login("demo", "demo123") }

    @Test fun infoIsPublic() = runBlocking<Unit> {
        val i = api.info()
        // Called without logging in, so info must work with no token.
        assertEquals(7, i.versionCode); assertFalse(i.maintenance); assertEquals(2, i.announcements.size)
        assertEquals(204800L, i.size); assertEquals(32, i.md5.length); assertTrue(i.downloadUrl.startsWith(StubServer.base))
    }

    @Test fun loginAndWrongPassword() = runBlocking<Unit> {
        val e = fails { api.login("demo", "mala") }
        // A wrong password gives a 400 with the server's message. A good login then stores the
        // token, user name and expiry in the session; the expiry's first 10 characters are today
        // plus 30 days.
        assertEquals(400, e.code); assertEquals("Usuario o contraseña incorrectos", e.message)
        val r = api.login("demo", "demo123")
        assertEquals(listOf(r.token, "demo", r.expires), listOf(session.token, session.userName, session.expires))
        assertEquals(LocalDate.now().plusDays(30).toString(), r.expires.take(10)); assertEquals("Premium", r.pkg)
        val a = api.account()
        assertEquals(listOf(1, 3), listOf(a.devicesUsed, a.devicesMax)); assertTrue(a.m3uUrl.startsWith(StubServer.base))
    }

    @Test fun deviceLinkAfterActivation() = runBlocking<Unit> {
        // Before activation there is no link, so the call returns null. The form then activates
        // this device's id, upper-cased, for another account.
        assertNull(api.deviceLink())
        val c = URL(StubServer.base + "activar").openConnection() as HttpURLConnection
        c.doOutput = true
        c.outputStream.use { it.write("code=${session.deviceId.uppercase()}&name=corto&password=corto123".toByteArray()) }
        assertTrue(c.inputStream.use { it.readBytes().decodeToString() }.contains("activado"))
        val r = api.deviceLink()!!
        assertEquals("corto", r.name); assertEquals(r.token, session.token)
        // The linked account's expiry is today plus 5 days.
        assertEquals(LocalDate.now().plusDays(5).toString(), api.account().expires.take(10))
    }

    @Test fun unauthorizedClearsSession() = runBlocking<Unit> {
        var called = false
        api.onUnauthorized = { called = true }
        login(); val old = session.token
        // Restoring the token after logout makes the next call send a token that the server no
        // longer accepts.
        api.logout(); session.token = old   // logout invalidated the token on the server
        assertEquals(401, fails { api.home() }.code)
        // The 401 must reach onUnauthorized and leave the session logged out.
        assertTrue(called); assertFalse(session.loggedIn)
    }

    @Test fun listPagingAndFilters() = runBlocking<Unit> {
        login()
        val p1 = api.list("vod", "13", 1); val p2 = api.list("vod", "13", 2)
        // 64 items over pages of 60: page 1 holds 60 items and page 2 the last 4, with no id on
        // both pages.
        assertEquals(listOf(64, 60, 4, 2), listOf(p1.total, p1.items.size, p2.items.size, p2.page))
        assertEquals(64, (p1.items + p2.items).map { it.id }.toSet().size)
        assertEquals(setOf("Fuego Cruzado", "Risas en el Barrio"), api.list("vod", "", 1, year = "2024").items.map { it.name }.toSet())
        assertEquals(listOf("Fuego Cruzado"), api.list("vod", "", 1, q = "fuego").items.map { it.name })
        val r = api.list("vod", "10", 1, sort = "rating").items.map { it.rating.toDouble() }
        // Sorting by rating must return the ratings in descending order.
        assertEquals(r.sortedDescending(), r)
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 9), api.live().map { it.number })
        assertTrue(api.liveCategories().any { it.name == "Cine 24/7" }); assertEquals(3, api.categories("series").size)
    }

    @Test fun detailsSearchAndRecommend() = runBlocking<Unit> {
        login()
        val v = api.vodInfo(1006)
        assertTrue(v.plot.length > 240 && v.url.startsWith(StubServer.base) && v.trailer.isNotBlank())
        // Recommendations stay in the item's category and never include the item itself.
        assertTrue(api.recommend("vod", v.categoryId, v.id).run { isNotEmpty() && all { it.categoryId == "12" && it.id != v.id } })
        assertEquals(listOf(34, 10), api.seriesInfo(2000).seasons.map { it.episodes.size })
        // A series with no seasons returns an empty list instead of failing.
        assertTrue(api.seriesInfo(2003).seasons.isEmpty())
        val s = api.search("3")
        assertEquals(listOf(103), s.live.map { it.id }); assertTrue(s.vod.isNotEmpty())
        assertEquals(listOf("Academia Estelar"), api.search("academia").series.map { it.name })
    }

    @Test fun favorites() = runBlocking<Unit> {
        login()
        api.setFavorite("vod", 1000, "Fuego Cruzado", "", true); api.setFavorite("live", 101, "Noticias 24", "", true)
        // Both types come back together with the live entry first, and a type filter narrows the
        // list to vod.
        assertEquals(listOf(101, 1000), api.favorites().map { it.id })
        assertEquals(listOf(1000), api.favorites("vod").map { it.id })
        api.setFavorite("vod", 1000, "Fuego Cruzado", "", false); assertEquals(listOf("live"), api.favorites().map { it.type })
        api.clearFavorites(); assertTrue(api.favorites().isEmpty())
    }

    @Test fun history() = runBlocking<Unit> {
        login()
        api.saveHistory(Saved("vod", 1000, "Fuego Cruzado", "", 5000, 90000))
        api.saveHistory(Saved("series", 20001001, "Episodio 1", "", 1000, 2000, "2000"))
        // Saving the same vod again replaces its entry: the expected list holds one vod row, with
        // the newer 7000 progress, placed first.
        api.saveHistory(Saved("vod", 1000, "Fuego Cruzado", "", 7000, 90000))
        val h = api.history()
        assertEquals(listOf(Saved("vod", 1000, "Fuego Cruzado", "", 7000, 90000), Saved("series", 20001001, "Episodio 1", "", 1000, 2000, "2000")), h)
        // The home screen's continue list must equal this history.
        assertEquals(h, api.home().cont)
        api.removeHistory("vod", 1000); assertEquals(listOf("series"), api.history().map { it.type })
        api.clearHistory(); assertTrue(api.history("series").isEmpty())
        assertEquals(1000, JSONObject("""{"type":"vod","item_id":null,"id":1000}""").toSaved().id)   // JSON null item_id falls back to id
    }

    @Test fun settingsRoundTrip() = runBlocking<Unit> {
        login()
        // A fresh account's settings are the defaults, and a save reads back unchanged.
        assertEquals(Settings(true, "", false), api.settings())
        api.saveSettings(Settings(false, "0123", true)); assertEquals(Settings(false, "0123", true), api.settings())
    }

    @Test fun epgAndArchive() = runBlocking<Unit> {
        login()
        val now = System.currentTimeMillis() / 1000
        val e = api.epg(101)
        // Six entries, with the first covering the current time.
        assertEquals(6, e.size); assertTrue(e[0].start <= now && now < e[0].end)
        val (past, next) = api.epgFull(101).partition { it.end <= now }
        // Ended programmes are all archived, with replay URLs from the server. Future programmes,
        // and every programme of channel 102, are not archived.
        assertTrue(past.isNotEmpty() && past.all { it.archive && it.replayUrl.startsWith(StubServer.base) })
        assertTrue(next.none { it.archive }); assertTrue(api.epgFull(102).none { it.archive })
    }
}
