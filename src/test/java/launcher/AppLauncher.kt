package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welvitra.dynamicdisk.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub
import java.io.File
import java.time.Duration

/** The host's part of a start: builds and resumes MainActivity, runs its looper, prints the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // The app's backend is the local stand-in; the setting points the app at it.
        val backend = BackendStub().start()
        // Set before the activity is built so its first calls reach this backend.
        System.setProperty("come.api.baseUrl", backend.baseUrl)
        println("BACKEND ${backend.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The start waits on background work (the guest login): let real time pass between looper runs.
        repeat(100) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        println("SCREEN ${activity.javaClass.name} title=${activity.title}")
        printTree(root, "  ")
        printComposeText(root)
        // A drawing failure is printed instead of failing the start.
        runCatching {
            // Measure and layout at a fixed 1080×1920 first; an unlaid-out root draws nothing.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Relative to the working directory; a missing target folder throws, which is caught
            // and printed.
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT target/screenshot.png")
        }.onFailure { println("SCREENSHOT unavailable: $it") }
        backend.requests.forEach { println("BACKEND ${it.method} ${it.path} signed=${it.signedHeadersValid} bearer=${"authorization" in it.headers}") }
    }

    /** The texts Compose shows, read from each compose view's semantics. */
    private fun printComposeText(view: View) {
        if (view is RootForTest) {
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  TEXT \"$it\"") }
                node.children.forEach(::walk)
            }
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printComposeText(view.getChildAt(i))
    }

    private fun printTree(view: View, indent: String) {
        // A TextView shows its text, a WebView its URL, other views only their class.
        val text = (view as? TextView)?.text?.let { " text=\"$it\"" } ?: (view as? WebView)?.url?.let { " url=$it" } ?: ""
        println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
