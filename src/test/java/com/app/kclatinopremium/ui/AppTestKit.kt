package com.app.kclatinopremium.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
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
    freshAndroidxStatics()
    if (user != null) runBlocking { Api(StubServer.base, "movil", Session(ApplicationProvider.getApplicationContext())).login(user, user + "123") }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** androidx statics outlive a test's Application under Robolectric (one process, one Application on a device):
 *  AndroidViewModelFactory keeps the first Application, FileProvider the first data folder. */
fun freshAndroidxStatics() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
}

fun ComposeTestRule.waitText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickText(text: String) {
    waitText(text); onAllNodesWithText(text, substring = true)[0].performClick(); waitForIdle()
}
