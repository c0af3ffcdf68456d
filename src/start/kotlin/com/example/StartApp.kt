/*
 * Writes the two server addresses from environment variables into TinyDB before MainActivity
 * starts, so the activity reads them on its first launch. The test then waits for the update check
 * to finish and lets composition settle. It captures the window and walks every compose root's
 * semantics tree to print each text in tree order.
 */
package com.example

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: Robolectric hosts CellTrackerApplication and MainActivity as Android would,
 * with the server settings pointed at the stand-ins that build/start.sh runs on this machine.
 * Saves the window to target/start-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    /**
     * The empty rule owns no activity; ActivityScenario launches it, and the rule is used only to
     * wait on and query its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val db = TinyDB(ApplicationProvider.getApplicationContext())
        // A missing variable aborts the run here through error(), before any activity starts.
        db.putString("ServerURL", System.getenv("TRACKER_URL") ?: error("TRACKER_URL is not set"))
        db.putString("MQTTServer", System.getenv("MQTT_URL") ?: error("MQTT_URL is not set"))
        // The block runs on the main thread. It waits for the status to move past Checking so that
        // the screenshot and the printed status show the result of the check.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            waitUntil { AppUpdateManager.status.value !is UpdateStatus.Checking }
            // Lets the recomposition triggered by the status change finish before the window is
            // captured.
            compose.waitForIdle()
            File("target/start-screen.png").outputStream().use {
                activity.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            // Depth-first: a node's own Text values come first, then those of its children.
            // Reading the unmerged tree keeps each Text node separate instead of folded into its
            // parent.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            // Every root is walked, so text in separate windows such as the update dialog is
            // printed too.
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
            println("Update check: ${AppUpdateManager.status.value}")
            println("Screen saved to target/start-screen.png")
        }
    }
}
