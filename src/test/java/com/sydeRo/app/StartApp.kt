package com.sydeRo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sydeRo.app.testing.StandIn
import com.sydeRo.app.testing.resetSingletons
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`), not a test: surefire's default
 * includes (*Test, Test*) leave it out of the normal run. Starts the server stand-in, points the
 * app's API setting at it, launches MainActivity through the launcher intent, prints the texts of
 * the first screen and saves it as target/start-1.png; then agrees to the privacy terms and does the
 * same for the next screen (target/start-2.png).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun start() {
        resetSingletons()
        println("server stand-in at ${standIn.server.baseUrl}")
        val scenario = AppStart.launch()
        show(1, scenario)
        compose.onAllNodes(SemanticsMatcher("agree") { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "同意" } == true })
            .fetchSemanticsNodes().ifEmpty { return }
        compose.onNodeWithText("同意").performClick()
        show(2, scenario)
    }

    private fun show(n: Int, scenario: androidx.test.core.app.ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        println("== screen $n shows:")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
        }
        scenario.onActivity { a -> save(a, File("target/start-$n.png")) }
    }

    /** The activity's window, with any shown dialog drawn centred over a dimmed copy. */
    private fun save(a: Activity, file: File) {
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        v.draw(c)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
            val dv = d.window!!.decorView
            c.drawColor(0x99000000.toInt())
            c.save()
            c.translate((v.width - dv.width) / 2f, (v.height - dv.height) / 2f)
            dv.draw(c)
            c.restore()
        }
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
