/*
 * Starts the stub server, launches MainActivity, waits until more than three text nodes exist and
 * prints every text. When the system property kc.picture holds a path, it also saves a PNG of the
 * window there. The server is stopped in the finally block even if waiting or drawing throws.
 */
package com.app.kclatinopremium.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.app.kclatinopremium.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (tools/start.sh), not a test: surefire runs it only when named. Boots the app against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StubServer.start()
        try {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            val hasText = SemanticsMatcher("text") { it.config.contains(SemanticsProperties.Text) }
            // Passing true searches the unmerged tree, so texts inside merged parents are counted
            // one by one.
            rule.waitUntil(20_000) { rule.onAllNodes(hasText, true).fetchSemanticsNodes().size > 3 }
            println("Screen of MainActivity (API ${StubServer.base}):")
            rule.onAllNodes(hasText, true).fetchSemanticsNodes()
                .forEach { n -> n.config[SemanticsProperties.Text].forEach { println("  " + it.text) } }
            val picture = System.getProperty("kc.picture")
            // The picture is opt-in: without kc.picture set, the run only prints the texts.
            if (picture == null) println("Picture skipped: no native graphics runtime for this machine.")
            else scenario.onActivity { a ->
                val v = a.window.decorView
                // The bitmap takes the decor view's laid-out size, so the picture covers the whole
                // window.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // The quality of 100 has no effect here, because PNG is lossless.
                File(picture).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Picture of the screen: $picture")
            }
        } finally { StubServer.stop() }
    }
}
