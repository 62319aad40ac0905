/*
 * Launches the app, waits until "Forgot password" shows and "Loading…" is gone, prints each
 * non-blank node text and writes the rendered root view to a PNG.
 */
package cloud.valravio.moneyportfolio

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric against the stub server; prints the texts of the
 * first screen and writes target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test fun start() {
        val root = launch()
        root.waitForText("Forgot password")
        waitUntil { root.nodeWithText("Loading…") == null }
        root.nodes().map { it.text() }.filter { it.isNotBlank() }.forEach { println("screen: $it") }
        val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        // NATIVE graphics mode gives drawToBitmap real pixels; PNG is lossless, so the quality of
        // 100 is ignored.
        out.outputStream().use { root.view.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
