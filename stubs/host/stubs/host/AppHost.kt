// Stand-in for the device: Robolectric hosts the app as Android would (ParentApplication, then
// MainActivity), pointed at the backend stub (stubs/backend) on 127.0.0.1. Once the splash has
// passed it saves a PNG of the screen (target/screen.png) and prints the screen's texts.
// The README's start command runs it; -Dstub.data=<folder> gives the stub other data files.
package stubs.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltara.parentapp.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val backend = object : ExternalResource() {
        lateinit var stub: BackendStub
        override fun before() {
            stub = BackendStub(File(System.getProperty("stub.data") ?: "stubs/backend/data"))
            stub.start(System.getProperty("stub.port").toInt())
            Device.network(online = true)
        }
        override fun after() = stub.stop()
    }
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(app)

    @Test
    fun run() {
        app.waitUntil(15_000) { !texts().containsAll(listOf("TeltaRa", "Parent")) }
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}; its texts:")
        texts().forEach { println("  $it") }
    }

    private fun texts(): List<String> {
        fun collect(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap(::collect)
        return collect(app.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
