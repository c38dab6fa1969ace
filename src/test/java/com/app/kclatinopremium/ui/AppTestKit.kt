package com.app.kclatinopremium.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.kclatinopremium.Api
import com.app.kclatinopremium.Session
import com.app.kclatinopremium.StubServer
import com.app.kclatinopremium.mobile.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Test kit: a fresh stand-in, a stored session of [user] (none when null), then MainActivity as a user starts it. */
fun startApp(user: String? = "demo", edit: (JSONObject) -> Unit = {}): ActivityScenario<MainActivity> {
    StubServer.start(edit)
    freshViewModelFactory()
    if (user != null) runBlocking { Api(StubServer.base, "movil", Session(ApplicationProvider.getApplicationContext())).login(user, user + "123") }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** AndroidViewModelFactory keeps its first Application in a static: each test's AppVM must get that test's one. */
fun freshViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

fun ComposeTestRule.waitText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickText(text: String) {
    waitText(text); onAllNodesWithText(text, substring = true)[0].performClick(); waitForIdle()
}
