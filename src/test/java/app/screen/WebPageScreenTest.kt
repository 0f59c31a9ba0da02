package app.screen

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.deviceinfo.FileChooserHandler
import com.welvitra.dynamicdisk.MainActivity
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import app.bridge.DomainState
import app.bridge.Analytics
import app.bridge.WebReloadBus
import app.recovery.AppWebViewClient
import app.route.AppNavigator
import app.route.LocalAppNavigator
import app.route.LocalRouteResolver
import app.startup.WebLoadState
import app.startup.WebPageIdle
import app.startup.WebScreenModel
import app.stores.AppStores
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import navigation.RouteMapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub
import webclient.ChromeClient
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebPageScreenTest {
    /**
     * A new instance per test gives each test its own server, stopped in tearDown.
     */
    private val backend = BackendStub().start()
    private lateinit var activity: ComponentActivity
    private lateinit var navigator: Navigator
    private val entry = "https://a.example"

    private class Page(val name: String) : Screen {
        override val key = name
        @Composable override fun Content() {}
    }

    private val mapper = object : RouteMapper {
        override fun buildHomeRoute(url: String) = "/home?url=$url"
    }

    /**
     * DomainState is shared, so both values are restored after each test.
     */
    private val savedDomain = DomainState.currentDomain
    private val savedDomains = DomainState.domains

    @Before fun setUp() {
        System.setProperty("come.api.baseUrl", backend.baseUrl)
        DomainState.currentDomain = "a.example"
        DomainState.domains = listOf("a.example")
        // A reload request left by another test would rebuild the page unasked.
        WebReloadBus.events.value = null
        AppStores.store.putString("web_entry_source", "normal")
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    @After fun tearDown() {
        DomainState.currentDomain = savedDomain
        DomainState.domains = savedDomains
        WebReloadBus.events.value = null
        System.clearProperty("come.api.baseUrl")
        backend.stop()
    }

    /**
     * One 50 ms step of the main looper runs posted work and short delays.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** A model as WebPageScreen builds it, on a navigator holding [screens]. */
    private fun model(vararg screens: String = arrayOf("root")): WebScreenModel {
        // Composition hands out the navigator. idle() lets it compose before the model uses it.
        activity.setContent { Navigator(screens.map { Page(it) }) { navigator = it; CurrentScreen() } }
        idle()
        // cancelChooser returns false, so no picker is opened.
        return WebScreenModel(activity, entry, AppNavigator(navigator) { Page(it) }, mapper, cancelChooser)
    }

    private val cancelChooser = object : app.recovery.WebFileChooser {
        override fun onShowFileChooser(filePathCallback: android.webkit.ValueCallback<Array<android.net.Uri>>, fileChooserParams: WebChromeClient.FileChooserParams) = false
    }

    /**
     * Read back from the shadow, so this is the client the model installed on its view.
     */
    private val WebScreenModel.client get() = shadowOf(webView).webViewClient as AppWebViewClient
    private val WebScreenModel.loaded get() = shadowOf(webView).lastLoadedUrl

    /**
     * Flattens the whole view tree, depth-first, root first.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun screenHostsTheWebViewLoadingTheEntryUrlWithTracking() {
        activity.setContent {
            Navigator(WebPageScreen(entry)) { nav ->
                CompositionLocalProvider(LocalAppNavigator provides AppNavigator(nav) { Page(it) }, LocalRouteResolver provides mapper) { CurrentScreen() }
            }
        }
        idle()
        val webView = views(activity.window.decorView).filterIsInstance<WebView>().single()
        // The entry URL gains a 36-character UUID trace_id, and the slash before the query is
        // optional.
        assertTrue(shadowOf(webView).lastLoadedUrl, shadowOf(webView).lastLoadedUrl.matches(Regex("https://a\\.example/?\\?trace_id=[0-9a-f-]{36}")))

        WebReloadBus.requestReload("admin_manual_reload", "https://a.example/other")
        var rebuilt = webView
        // The rebuild is asynchronous, so the tree is polled for up to 100 steps of 50 ms.
        for (i in 0 until 100) { idle(); rebuilt = views(activity.window.decorView).filterIsInstance<WebView>().single(); if (rebuilt !== webView) break }
        assertNotSame("an admin reload reaches the page", webView, rebuilt)
        assertTrue(shadowOf(rebuilt).lastLoadedUrl.startsWith("https://a.example/other?trace_id="))
    }

    @Test
    fun pageStartAndFinishDriveProgressAndContent() {
        val model = model()
        // Progress 45 becomes 0.45f.
        model.client.onPageStarted(model.webView, model.loaded, null)
        (shadowOf(model.webView).webChromeClient as ChromeClient).onProgressChanged(model.webView, 45)
        model.uiState.value.let {
            assertSame(WebLoadState.LOADING, it.loadState)
            assertTrue(it.isProgressVisible)
            assertEquals(0.45f, it.loadingProgress)
            // Web content stays hidden until the page finishes.
            assertFalse(it.isWebContentVisible)
        }
        model.client.onPageFinished(model.webView, model.loaded)
        model.uiState.value.let {
            assertSame(WebPageIdle, it.loadState)
            assertFalse(it.isProgressVisible)
            assertTrue(it.isWebContentVisible)
        }
    }

    private fun mainFrameError(model: WebScreenModel, url: String) {
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The error detail is null; only the URL and the main-frame flag count.
        model.client.onReceivedError(model.webView, request, null)
    }

    @Test
    fun mainFrameErrorSwitchesToTheNextHealthyDomainOrLoadsTheFallback() {
        val model = model()
        val first = model.webView
        mainFrameError(model, "https://b.example/page")
        // An error from another host reloads the current domain's root in the same view.
        assertEquals("another domain: the current domain's root", "https://a.example/", model.loaded)
        assertSame(first, model.webView)

        // The switch lands on the backend's own host and port.
        val healthy = "127.0.0.1:${backend.port}"
        mainFrameError(model, "https://a.example/page")
        // The switch completes off the main looper, so real time passes between idles, up to about
        // 5 s.
        for (i in 0 until 50) { if (model.webView !== first) break; Thread.sleep(100); idle() }
        assertEquals(healthy, DomainState.currentDomain)
        assertTrue(model.loaded, model.loaded.startsWith("https://$healthy?trace_id=") || model.loaded.startsWith("https://$healthy/?trace_id="))
    }

    private val crash = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }

    @Test
    fun rendererCrashRebuildsWithTheSameUrlAndIgnoresAStaleView() {
        val model = model()
        val old = model.webView
        val client = model.client
        client.onPageStarted(old, "https://a.example/deep", null)
        assertTrue(client.onRenderProcessGone(old, crash))
        idle()
        assertNotSame(old, model.webView)
        // The rebuilt view reloads the same URL with the page's existing trace id.
        assertEquals("https://a.example/deep?trace_id=${model.pageViewTracker.traceId}", model.loaded)
        // The crashed view is destroyed.
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertEquals(1, model.rebuildCountFlow.value)
        assertTrue(Analytics.events.any { it.first == "webview_render_gone" })
        // The crash is recorded so the next entry can see it.
        assertTrue("the next entry reports a recent renderer crash", app.recovery.WebEntryInfo(activity, entry).recentRendererGone)
        // A crash reported by the old view no longer counts.
        client.onRenderProcessGone(old, crash)
        assertEquals("a stale view's crash is ignored", 1, model.rebuildCountFlow.value)
        repeat(3) { client.onRenderProcessGone(model.webView, crash); idle() }
        // With 1 rebuild already done, the repeat brings the count to 3, and the fourth crash
        // leaves the error state.
        assertEquals("three crashes in a row rebuild, the next one stays on the error", 3, model.rebuildCountFlow.value)
        assertTrue(model.uiState.value.loadState is app.startup.Error)
    }

    @Test
    fun blankPageAfterStartRebuildsOnceSilentlyWithWr() {
        // A push entry allows the silent rebuild.
        AppStores.store.putString("web_entry_source", "push")
        val model = model()
        val first = model.webView
        // The white-screen check runs only after about 3.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        shadowOf(first).lastEvaluatedJavascriptCallback.onReceiveValue(org.json.JSONObject.quote("""{"href":"about:blank","readyState":"complete","bodyChildren":0,"title":""}"""))
        assertNotSame(first, model.webView)
        // Order in the rebuilt URL: _t, then _wr=1, then trace_id.
        assertTrue(model.loaded, Regex("https://a\\.example/?\\?_t=\\d+&_wr=1&trace_id=[^&]+").matches(model.loaded))
        model.blankScreenGuard.confirmWhiteScreen(model.currentUrl)
        shadowOf(model.webView).lastEvaluatedJavascriptCallback.onReceiveValue(org.json.JSONObject.quote("""{"href":"about:blank","bodyChildren":0}"""))
        // The second blank page is not rebuilt.
        assertEquals("only once", 1, model.rebuildCountFlow.value)
    }

    @Test
    fun retryReloadsWithACacheBuster() {
        val model = model()
        // While recovering, retry reloads in place with a _t cache buster.
        model.isRecovering = true
        PageActionFunction(model, 0)()
        idle()
        assertEquals(1, model.rebuildCountFlow.value)
        assertTrue(model.loaded, Regex("https://a\\.example/?\\?_t=\\d+&trace_id=[^&]+").matches(model.loaded))
        PageActionFunction(model, 0)()
        idle()
        // When not recovering, retry replaces the home route with a URL carrying _t instead.
        assertTrue("not recovering: the home route is replaced", navigator.lastItem.key.let { it.startsWith("/home?url=https://a.example?") && it.contains("_t=") })
    }

    @Test
    fun backClosesFullScreenThenPopsThenAsksThePageThenNeedsASecondPress() {
        val model = model("root", "top")
        val lastPress = mutableLongStateOf(0L)
        // Wraps the model's state so it is read fresh on each back press.
        val back = BackPressAction(model, navigator, model.uiState.let { f -> object : androidx.compose.runtime.State<app.startup.WebScreenState> { override val value get() = f.value } }, activity, lastPress)
        var hidden = 0
        (shadowOf(model.webView).webChromeClient as ChromeClient).onShowCustomView(View(activity)) { hidden++ }
        // First back press closes the full-screen view and runs its hide callback once.
        back()
        assertNull(model.uiState.value.fullScreenCustomView)
        assertEquals(1, hidden)
        assertEquals(2, navigator.size)
        // With no full-screen view the navigator pops.
        back()
        idle()
        assertEquals(1, navigator.size)
        // Attached to the window so the page's JavaScript evaluation can be read back.
        activity.addContentView(model.webView, ViewGroup.LayoutParams(1, 1))
        model.webView.jsBridgeManager.onSetIntercept!!(mapOf("enabled" to true))
        // At the root with intercept on, the page is asked through onExitIntercept and the
        // activity stays open.
        back()
        idle()
        assertTrue(shadowOf(model.webView).lastEvaluatedJavascript.contains("onExitIntercept"))
        assertFalse(activity.isFinishing)
        model.webView.jsBridgeManager.onClearIntercept!!()
        // With intercept cleared, the first press only shows the toast; the second finishes the
        // activity.
        back()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
        idle()
    }

    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserRequestReachesTheActivityPickerAndItsResultAnswersThePage() {
        val model = model()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Picker requests from the page go to this activity.
        FileChooserHandler(main).attach(model)
        val chrome = shadowOf(model.webView).webChromeClient as ChromeClient
        val answers = ArrayList<Array<Uri>?>()
        assertTrue(chrome.onShowFileChooser(model.webView, { answers += it }, chooserParams))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE on the picker intent.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = Uri.parse("content://media/picked/1")
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The single picked URI comes back as a one-element array.
        assertEquals(listOf(picked), answers.single()!!.toList())

        chrome.onShowFileChooser(model.webView, { answers += it }, chooserParams)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers the page with null, not an empty array.
        assertNull("cancel answers null", answers.last())
    }
}
