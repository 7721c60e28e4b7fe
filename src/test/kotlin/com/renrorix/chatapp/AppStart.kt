package com.renrorix.chatapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs the app in its host, Robolectric, against the stand-in server, launches
 * MainActivity and writes a picture of the screen and its visible text to app/target/start/. Not a test: surefire
 * runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()

    @Test
    fun start() {
        ui.waitForIdle()
        val roots = ui.onAllNodes(isRoot()).fetchSemanticsNodes()
        val decor = ui.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        ui.runOnUiThread {
            val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
            // every window (the activity and any dialog), each at its place on the screen
            roots.map { (it.root as ViewRootForTest).view.rootView }.distinct().forEach { view ->
                val at = IntArray(2).also { view.getLocationOnScreen(it) }
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
            }
        }
        val dir = File("target/start").apply { mkdirs() }
        File(dir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = roots.flatMap { visibleText(it) }
        File(dir, "screen.txt").writeText(text.joinToString("\n"))
        println("Screen: ${File(dir, "screen.png").absolutePath}\n" + text.joinToString("\n"))
    }

    private fun visibleText(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { visibleText(it) }
}
