/*
 * Launches MainActivity under Robolectric the way a real start would go, prints every text on its
 * first screen and saves that screen as a PNG. The order of setup matters. androidx.startup's
 * provider and AndroidKeyStoreStub are set up, and the optional presencia.server property is
 * stored as the server URL, before the activity starts, so the app finds them on its first run.
 */
package com.zaldetor.presencia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zaldetor.presencia.storage.SessionManager
import com.zaldetor.presencia.stubs.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Starts the app as a phone would, with Robolectric standing in for the phone (the host's part):
 * androidx.startup's provider, the AndroidKeyStore stand-in, the server address a user types once
 * in "Configuration serveur" (-Dpresencia.server=URL), then MainActivity. Prints the texts of the
 * first screen and saves it as target/presencia-start.png.
 *   mvn -q test -Dtest=PresenciaStart -Dpresencia.server=http://127.0.0.1:8080/api/v1
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PresenciaStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Runs the startup initializers the way the provider would at process start, before the
        // activity uses them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zaldetor.presencia.androidx-startup")
        AndroidKeyStoreStub.install()
        // Without the property, the stored server setting is left as it is.
        System.getProperty("presencia.server")?.let { SessionManager.setServerUrl(ApplicationProvider.getApplicationContext(), it) }
        ActivityScenario.launch(MainActivity::class.java)
        // Lets composition and layout settle, so the first screen is complete before it is read.
        compose.waitForIdle()
        val root = compose.onAllNodes(isRoot()).fetchSemanticsNodes().first()
        println("PRESENCIA, first screen:")
        texts(root).forEach { println("  $it") }
        // The root view is drawn into an ARGB_8888 bitmap. getPixels yields packed ARGB ints row
        // by row, and setRGB takes them with the same width as scan size, so the image is copied
        // pixel for pixel before ImageIO writes it.
        val view = (root.root as ViewRootForTest).view.rootView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width) }
        ImageIO.write(img, "png", File("target/presencia-start.png"))
        println("Screenshot: target/presencia-start.png")
    }

    /**
     * Collects texts depth-first: a node's own Text values, then its EditableText if it has one,
     * then the texts of its children in order, so the printed list follows the tree.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
