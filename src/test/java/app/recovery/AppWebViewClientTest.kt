package app.recovery

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.offline.OfflineManager
import app.route.AppNavigator
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A holder that keeps no state, enough to build a Navigator outside composition.
 */
private object NoopHolder : androidx.compose.runtime.saveable.SaveableStateHolder {
    @androidx.compose.runtime.Composable
    override fun SaveableStateProvider(key: Any, content: @androidx.compose.runtime.Composable () -> Unit) = content()
    override fun removeState(key: Any) {}
}

@RunWith(RobolectricTestRunner::class)
class AppWebViewClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The view the delegates report as current. Callbacks carrying any other view are dropped.
     */
    private val webView = WebView(context)
    private val calls = ArrayList<String>()
    /**
     * A var so a test can swap in a page attached to an activity. The bridge lambda reads it on
     * every call.
     */
    private var page = webview.BridgeWebView(context)
    /**
     * Only page start, finish and error are recorded. The other delegates do nothing.
     */
    private val client = AppWebViewClient(
        WebViewDelegates(
            { webView }, { app.bridge.AppJsBridge(page.jsBridgeManager.bridge) }, { _, _, _ -> },
            { _, url -> calls += "started $url" }, { _, url -> calls += "finished $url" }, { _, _ -> },
            { _, _ -> }, { url, code, _ -> calls += "error $url $code" }, { _, _ -> }, { _, _ -> }, { _, _, _, _ -> },
        )
    )

    /**
     * A main-frame GET. gesture = false models a navigation the user did not tap.
     */
    private fun request(url: String, gesture: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun callbacksFromAReplacedViewAreSkipped() {
        client.onPageStarted(WebView(context), "https://old.example/", null)
        client.onPageStarted(webView, "https://a.example/", null)
        assertEquals(listOf("started https://a.example/"), calls)
    }

    @OptIn(cafe.adriel.voyager.core.annotation.InternalVoyagerApi::class)
    @Test
    fun linksAreRoutedInAppOrHandedToOtherApps() {
        val routes = ArrayList<String>()
        val home = object : Screen { @androidx.compose.runtime.Composable override fun Content() {} }
        client.navigator = AppNavigator(Navigator(listOf(home), "k", NoopHolder, cafe.adriel.voyager.navigator.NavigatorDisposeBehavior(), null)) { routes += it; home }
        // Without a user gesture the URL loads in the WebView itself, so false is returned.
        assertFalse("a redirect loads in place", client.shouldOverrideUrlLoading(webView, request("https://b.example/x", gesture = false)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://b.example/x?a=1")))
        // A tapped link is routed in-app as /home, with the whole URL, query included,
        // percent-encoded into url.
        assertEquals(listOf("/home?url=https%3A%2F%2Fb.example%2Fx%3Fa%3D1"), routes)
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The intent names a package that isn't installed, so the user is sent to that package's
        // store listing instead.
        assertTrue(client.shouldOverrideUrlLoading(WebView(activity), request("intent://pay#Intent;scheme=upi;package=com.pay.app;end")))
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.pay.app", market.dataString)
        val internal = "intent://x#Intent;scheme=come;component=${activity.packageName}/com.welvitra.dynamicdisk.MainActivity;end"
        assertTrue(client.shouldOverrideUrlLoading(WebView(activity), request(internal)))
        // An intent naming the app's own activity is refused, and no component is started.
        assertNull("a page can't start the app's own screens", shadowOf(activity).nextStartedActivity?.component)
    }

    @Test
    fun offlineHostsAreServedFromTheirPackage() {
        OfflineManager.domains.clear()
        OfflineManager.registerDomains(listOf("game.test"))
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The page is attached to an activity so its evaluated JavaScript can be read back.
        page = webview.BridgeWebView(activity).also { activity.setContentView(it) }
        val dir = OfflineManager.domains["game.test"]!!.updater.domainDir
        File(dir, "index.html").writeText("offline page")
        val served = client.shouldInterceptRequest(webView, request("https://game.test/index.html"))!!
        assertEquals("offline page", served.data.reader().readText())
        // The usage report is posted to the main looper, and idling runs it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val usage = shadowOf(page).lastEvaluatedJavascript
        assertTrue(usage, listOf("\"offlineUsage\"", "\"source\":\"local\"", "\"url\":\"https://game.test/index.html\"").all { it in usage })
        assertNull(client.shouldInterceptRequest(webView, request("https://other.test/index.html")))
        // Even a registered host is not served to a view that is no longer current.
        assertNull("a replaced view", client.shouldInterceptRequest(WebView(context), request("https://game.test/index.html")))
    }
}
