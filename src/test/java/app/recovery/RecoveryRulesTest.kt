package app.recovery

import android.webkit.WebView
import app.bridge.DomainState
import app.stores.AppStores
import bridge.PageTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecoveryRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Unconfined runs launched work inline, so events are recorded before each assertion runs.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val events = ArrayList<String>()

    /**
     * Read at construction and restored after each test, because DomainState is shared.
     */
    private val savedDomain = DomainState.currentDomain

    @Before fun setUp() {
        DomainState.currentDomain = "a.example"
        DomainState.counters.clear()
    }

    @After fun tearDown() {
        DomainState.currentDomain = savedDomain
        DomainState.counters.clear()
    }

    /**
     * enabled = null means no explicit setting. Each event lambda records its step so the order
     * can be checked.
     */
    private fun switcher(available: String?, webView: WebView = WebView(context), enabled: Boolean? = null) = DomainSwitchController(
        scope, { enabled }, { null }, { webView }, { available }, { _, _, _ -> },
        { events += "fallback $it" }, { events += "loading" }, { events += "unknown" }, { events += "network" },
        { events += "track $it" }, { events += "switch $it" },
    )

    @Test
    fun loadErrorsSwitchOnlyFromTheCurrentDomain() {
        // A failure on a host other than the current domain reloads the current domain's root
        // rather than switching.
        switcher("b.example").handleLoadError(-2, "https://other.example/page")
        assertEquals(listOf("fallback https://a.example/"), events)
        events.clear()
        switcher("b.example").handleLoadError(-2, "https://a.example/page")
        // Order on the current domain: record the failure, show loading, then switch to the
        // available domain.
        assertEquals(listOf("track a.example", "loading", "switch b.example"), events)
        events.clear()
        switcher(null).handleLoadError(-2, "https://a.example/page")
        // With no domain to switch to, the result is the network error.
        assertEquals(listOf("track a.example", "loading", "network"), events)
        events.clear()
        switcher("b.example").handleLoadError(-2, null)
        // Without a URL the error can't be placed, so it is reported as unknown.
        assertEquals(listOf("unknown"), events)
        events.clear()
        switcher("b.example", enabled = false).handleLoadError(-2, "https://a.example/page")
        // With switching off, not even the failure is recorded.
        assertEquals("switching turned off", listOf("network"), events)
    }

    /**
     * The entry source is stored before WebEntryInfo reads it.
     */
    private fun controller(initialUrl: String, requested: String, source: String = "normal"): SilentRebuildController {
        AppStores.store.putString("web_entry_source", source)
        val webView = WebView(context)
        val switcher = switcher("b.example", webView)
        return SilentRebuildController(
            scope, initialUrl, WebEntryInfo(context, initialUrl), PageTracker(scope, { JSONObject() }, { requested }),
            { webView }, { requested }, { false }, { _, _, _ -> },
            switcher::shouldSwitchDomainForFailedUrl, switcher::switchCurrentDomain,
            { events += "rebuild $it" }, { url, _ -> events += "error $url" },
        )
    }

    @Test
    fun silentRebuildHappensOnceWithCacheBustAndMarker() {
        val ctrl = controller("https://a.example/", "https://a.example/home#top")
        assertFalse("an ordinary reason on a normal start", ctrl.shouldRebuild("slow"))
        // The page state contains an about:blank href, which qualifies for a silent rebuild.
        assertTrue(ctrl.silentRebuild("https://a.example/failed", "x \"href\":\"about:blank\""))
        val url = events.single().removePrefix("rebuild ")
        // The rebuilt URL keeps path and fragment and adds a _t timestamp and _wr=1 before the
        // fragment.
        assertTrue(url, Regex("https://a\\.example/home\\?_t=\\d+&_wr=1#top").matches(url))
        // A second silent rebuild is refused even for a browser error page.
        assertFalse("only once", ctrl.silentRebuild("https://a.example/", "chrome-error://chromewebdata/"))
        // Once the single rebuild is spent, the controller reports that recovery is needed.
        assertTrue(ctrl.needsRecovery())
        // _wr=1 in the initial URL marks this load as a rebuild already, so no further one is
        // allowed.
        assertFalse("a page loaded with _wr=1", controller("https://a.example/?_wr=1", "").shouldRebuild("legacy_webview"))
        // A push entry rebuilds even for the ordinary reason refused on a normal start.
        assertTrue("a push entry", controller("https://a.example/", "", "push").shouldRebuild("slow"))
    }

    private fun probe(ctrl: SilentRebuildController, pageState: String) {
        events.clear()
        ctrl.confirmWhiteScreen("https://a.example/")
        // The callback gets the state as a JSON-quoted string, the form evaluateJavascript
        // returns.
        shadowOf(ctrl.currentWebView()).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(pageState))
    }

    @Test
    fun whiteScreenCheckRecoversOnlyBlankPages() {
        val ctrl = controller("https://a.example/", "https://a.example/")
        // A page with body children is healthy, so nothing happens.
        probe(ctrl, """{"href":"https://a.example/","readyState":"complete","bodyChildren":3,"title":"A"}""")
        assertEquals(emptyList<String>(), events)
        // An empty body at the expected URL reports an error instead of rebuilding.
        probe(ctrl, """{"href":"https://a.example/","readyState":"complete","bodyChildren":0,"title":""}""")
        assertTrue(events.single(), events.single().startsWith("error "))
        probe(ctrl, """{"href":"about:blank","readyState":"complete","bodyChildren":0,"title":""}""")
        assertTrue(events.single(), events.single().startsWith("rebuild "))
        // A counter of 1 marks an earlier failure of a.example, so a blank page switches domain
        // instead.
        DomainState.counters.getOrPut("a.example") { java.util.concurrent.atomic.AtomicInteger() }.set(1)
        probe(controller("https://a.example/", "https://a.example/"), """{"href":"about:blank","bodyChildren":0}""")
        assertEquals("a failed domain moves on", listOf("track a.example", "loading", "switch b.example"), events)
    }
}
