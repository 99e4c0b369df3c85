package com.teldarel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example: launches MainActivity as Android would, here under Robolectric and against
 * the control API stand-in that Maven starts, lets it run until its first loads end, then prints
 * the screen's texts and saves a picture of it to target/main-screen.png. It presses nothing.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits up to 30 s for both first loads. A " мс" label appears only once a row for an
        // available server is drawn, and "Загрузка…" goes away once the access status is set. If
        // startup fails, or every server is unavailable, the condition never holds and waitUntil
        // throws at the timeout.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(" мс", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Загрузка…").fetchSemanticsNodes().isEmpty()
        }
        // Depth-first: a node's own texts come before its children's, and children keep their
        // order.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(compose.onRoot().fetchSemanticsNode()).forEach { println("| $it") }

        val view = compose.activity.window.decorView
        // Native graphics mode is what lets draw produce real pixels under Robolectric; the decor
        // view has its laid-out size by now.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative path, so it resolves against the working directory.
        val file = File("target/main-screen.png")
        // PNG is lossless, so the quality argument is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
