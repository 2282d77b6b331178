/*
 * Launches the real MainActivity under Robolectric, waits until the UI is idle and prints every
 * text on the first screen. On native graphics it also draws the window's decor view into a PNG.
 * The Runner keeps only the tests whose GraphicsMode annotation matches the host. On amd64 or
 * x86_64 only firstScreenPicture runs, and on other hosts only firstScreen runs.
 */
package kr.meltetia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// The start: launches the real MainActivity, prints the texts of its first screen and, on x86_64, writes target/start.png.
@RunWith(AppStart.Runner::class)
class AppStart {
    // NATIVE graphics exist only for x86_64: there the picture run replaces the plain one.
    class Runner(type: Class<*>) : RobolectricTestRunner(type) {
        private val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        /**
         * A test is kept when having a GraphicsMode annotation matches the native flag.
         */
        override fun getChildren(): List<FrameworkMethod> =
            super.getChildren().filter { (it.getAnnotation(GraphicsMode::class.java) != null) == native }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun show() {
        rule.waitForIdle()
        // The unmerged tree lists each text node separately. A node's Text is a list, so the texts
        // are flattened before printing.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        texts.flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }

    @Test fun firstScreen() = show()

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun firstScreenPicture() {
        show()
        File("target").mkdirs()
        val view = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The view is drawn on the UI thread into an ARGB_8888 bitmap of the decor view's current
        // size.
        rule.runOnUiThread { view.draw(Canvas(picture)) }
        // PNG is lossless, so the quality of 100 has no effect on the output.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/start.png")
    }
}
