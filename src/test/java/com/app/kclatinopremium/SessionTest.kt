/*
 * Tests Session under Robolectric. clear() must drop the login fields but keep deviceId and
 * lastLive. Logging in and out through Api against the stub server must leave the deviceId
 * unchanged.
 */
package com.app.kclatinopremium

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val s = Session(RuntimeEnvironment.getApplication())

    @Test fun clearDropsLoginButKeepsDeviceIdAndPrefs() {
        val id = s.deviceId
        s.token = "t"; s.userName = "demo"; s.expires = "2030-01-01"; s.lastLive = 101
        // deviceId is read before any login field is set, and it must be twelve lowercase hex
        // digits.
        assertTrue(s.loggedIn && id.matches(Regex("[0-9a-f]{12}")))
        s.clear()
        assertFalse(s.loggedIn)
        // A second Session built on the same Application must report the same deviceId after
        // clear().
        assertEquals(listOf("", "", id, 101), listOf(s.userName, s.expires, Session(RuntimeEnvironment.getApplication()).deviceId, s.lastLive))
    }

    @Test fun logoutKeepsDeviceId() = runBlocking<Unit> {
        StubServer.start()
        try {
            val api = Api(StubServer.base, "movil", s)
            val id = s.deviceId
            api.login("demo", "demo123"); assertTrue(s.loggedIn)
            api.logout()
            assertFalse(s.loggedIn); assertEquals(id, s.deviceId)
        } finally { StubServer.stop() }
    }
}
