package app.startup

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import app.bridge.Analytics
import app.bridge.DomainState
import app.bridge.HumanVerificationManager
import app.deviceinfo.HUMAN_VERIFICATION_PATH
import app.deviceinfo.VerificationPageBridge
import app.stores.AppStores
import app.ui.AppContent
import app.user.DeviceIdProvider
import cn.thinkingdata.analytics.TDAnalytics
import com.appsflyer.AppsFlyerLib
import com.welvitra.dynamicdisk.MainActivity
import webview.BridgeWebView
import androidx.activity.compose.setContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import app.deviceinfo.failureCallback
import app.deviceinfo.tokenCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        // The backend is started before its URL is read, so the property always names a live port.
        backend = BackendStub().start()
        // Set before any test builds the activity, so every start in a test talks to this backend.
        System.setProperty("come.api.baseUrl", backend.baseUrl)
        // The event logs live in process-wide objects; without clearing, hasEvent and event would
        // see earlier tests' events.
        Analytics.events.clear()
        TDAnalytics.events.clear()
    }

    /**
     * Every activity built in a test is kept, including second starts, so tearDown can destroy
     * them all.
     */
    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        // Compose's UI dispatcher is process-wide: its pending frame must run before the next test.
        started.forEach { it.pause().stop().destroy() }
        // Advances the looper one second so frames and callbacks queued by the destroys run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        System.clearProperty("come.api.baseUrl")
        backend.stop()
        // The next test is a fresh install: nothing cached from this start when its app starts.
        DeviceIdProvider.isFirstLaunch = null
        DeviceIdProvider.cachedDeviceId = null
    }

    private fun start(): Pair<MainActivity, MainViewModel> {
        // setup() drives create, start and resume; the controller is recorded before anything can
        // fail.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
        // The provider is scoped to the activity's ViewModelStore, so an instance already stored
        // under the default key is returned, not a new one.
        return activity to ViewModelProvider(activity)[MainViewModel::class.java]
    }

    /** Runs the main looper (letting background work go on) until [done] holds. */
    private fun runUntil(done: () -> Boolean) {
        // The cap is wall-clock time: 15 s of real time however far the looper clock moves.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            // The real sleep gives background threads time; idleFor then moves the looper clock
            // 100 ms per pass.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // done is checked once more, so a condition met on the last pass still passes.
        assertTrue("condition not reached", done())
    }

    /**
     * The most recent event of that name; throws if none was logged.
     */
    private fun event(name: String): JSONObject = Analytics.events.last { it.first == name }.second
    private fun hasEvent(name: String) = Analytics.events.any { it.first == name }

    private fun texts(view: View): List<String> = buildList {
        if (view is RootForTest) {
            fun walk(node: SemanticsNode) {
                // The unmerged tree visits each text node on its own, so texts merged into a
                // parent are still listed.
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                node.children.forEach(::walk)
            }
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
        }
        // A root is also searched as a ViewGroup, so compose views nested anywhere in the
        // hierarchy are found.
        if (view is ViewGroup) for (i in 0 until view.childCount) addAll(texts(view.getChildAt(i)))
    }

    private fun click(view: View, label: String) {
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
                ?: node.children.firstNotNullOfOrNull(::find)
        fun roots(v: View): List<RootForTest> = if (v is RootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        // Searches the merged tree, where a button's label sits on the node that holds OnClick;
        // throws if no root shows the label.
        val node = roots(view).firstNotNullOf { find(it.semanticsOwner.rootSemanticsNode) }
        // Reading OnClick throws if the found node has no click action.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Pre-order: the view itself comes before its descendants.
     */
    private fun webViews(view: View): List<WebView> = listOfNotNull(view as? WebView) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty())

    /** The URL the web page screen's WebView loaded. */
    private fun pageUrl(activity: MainActivity) = webViews(activity.window.decorView).single { it is BridgeWebView }.url!!

    private fun verificationPage(activity: MainActivity): VerificationPageBridge {
        // The verification WebView is the single one carrying the "HumanVerification" JavaScript
        // interface.
        val webView = webViews(activity.window.decorView).single { shadowOf(it).getJavascriptInterface("HumanVerification") != null }
        assertEquals("https://${DomainState.currentDomain}$HUMAN_VERIFICATION_PATH", shadowOf(webView).lastLoadedUrl)
        assertTrue("Human verification" in texts(activity.window.decorView))
        // Calling this bridge stands in for the page's script answering.
        return shadowOf(webView).getJavascriptInterface("HumanVerification") as VerificationPageBridge
    }

    @Test
    fun aFirstLaunchGoesThroughTheGatesToTheWebPageAndReportsTheGuestLogin() {
        val (activity, vm) = start()
        // Waits for both, since the risk report arrives apart from navigation.
        runUntil { hasEvent("navigation_start_screen_ready") && backend.riskPayloads.isNotEmpty() }
        // The loaded URL carries a query after the domain; currentPage holds it without one.
        assertTrue(pageUrl(activity).startsWith("https://${DomainState.currentDomain}?"))
        // The entry is recorded for the web page's startup trace.
        assertEquals("launcher", AppStores.store.getString("web_entry_source", null))
        assertEquals("/home", AppStores.store.getString("web_entry_raw_route", null))
        assertEquals(Ready("guest_login"), vm.uiState.value.startupGate)
        assertEquals("https://${DomainState.currentDomain}", vm.currentPage.value)
        assertEquals("WebPageScreen", event("navigation_start_screen_ready").getString("screen_class"))
        assertEquals("https://${DomainState.currentDomain}", event("screen_mapper_resolved").getString("target_url"))
        // single: a launch sends exactly one risk report.
        val report = backend.riskPayloads.single()
        assertEquals("guest_login", report.get("scene").asString)
        assertEquals("true", report.getAsJsonObject("extra").get("is_first_launch").asString)
        assertEquals("1", report.getAsJsonObject("extra").get("login_status").asString)
        // A first launch also uploads its attribution report.
        runUntil { backend.jsonBodiesFor(BackendStub.ATTRIBUTION_UPLOAD).isNotEmpty() }
        val params = backend.jsonBodiesFor(BackendStub.ATTRIBUTION_UPLOAD).single().getAsJsonObject("params")
        assertEquals(DeviceIdProvider.getPrefixedDeviceId(), params.get("device_id").asString)
    }

    @Test
    fun aFirstLaunchMakesOneDeviceSessionThatSignsTheLoginCallsAndALaterLaunchReuses() {
        val (activity, _) = start()
        runUntil { backend.fcmTokenBinds.isNotEmpty() && backend.riskPayloads.isNotEmpty() }
        // A lambda, so each call recounts the requests made so far.
        val authRequests = { listOf("init", "challenge", "session").map { backend.requestsTo("/user/auth/v1/device/$it").size } }
        assertEquals(listOf(1, 1, 1), authRequests())
        val session = backend.deviceAuth.sessions.values.single().sessionId
        val afId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity)
        assertEquals(listOf(afId, afId), listOf(AppStores.store.getString("af_id", null), backend.afidBinds.single().get("afid").asString))
        val bearer = "Bearer ${backend.guestAccount(DeviceIdProvider.getPrefixedDeviceId())!!.accessToken}"
        // Each of the three calls must have been made exactly once.
        for (call in listOf(BackendStub.AFID_BIND, BackendStub.FCM_BIND, BackendStub.RISK_COLLECT).map { backend.requestsTo(it).single() }) {
            // Each call is signed and carries both the device session and the guest login's bearer
            // token.
            assertEquals(listOf(true, session, bearer), listOf(call.signedHeadersValid, call.headers["x-device-session-id"], call.headers["authorization"]))
        }
        // A later launch signs with the stored session: no new init, challenge or session.
        start()
        // The second AFID bind marks the second launch as done.
        runUntil { backend.afidBinds.size == 2 }
        assertEquals(listOf(1, 1, 1), authRequests())
        assertEquals(session, backend.requestsTo(BackendStub.AFID_BIND).last().headers["x-device-session-id"])
    }

    @Test
    fun aLaterLaunchReportsTheLoginButNoAttribution() {
        // A stored device id is what makes this start a later launch.
        AppStores.secureStore.putString("device_id", "dev-7")
        start()
        runUntil { backend.riskPayloads.isNotEmpty() && hasEvent("navigation_start_screen_ready") }
        assertEquals("false", backend.riskPayloads.single().getAsJsonObject("extra").get("is_first_launch").asString)
        assertTrue(backend.requestsTo(BackendStub.ATTRIBUTION_UPLOAD).isEmpty())
    }

    @Test
    fun theStartEmitsItsAnalytics() {
        start()
        runUntil { hasEvent("startup_gate_ready") && hasEvent("navigation_start_screen_ready") }
        for (name in listOf("compose_content_entered", "main_view_model_ready", "splash_composed", "navigator_ready")) {
            assertTrue(name, hasEvent(name))
        }
        assertEquals("/home", event("compose_content_entered").getString("start_route"))
        assertEquals("guest_login", event("startup_gate_ready_composed").getString("reason"))
        // "/home" is normalized to the home route for the entry URL, which the route tracking reports.
        assertEquals("native_route_resolved", TDAnalytics.events.first().first)
    }

    @Test
    fun theEntryUrlOverrideIsTheStartPage() {
        AppStores.store.putString("debug_admin_entry_url_override", "https://entry.example/app")
        val (activity, vm) = start()
        runUntil { hasEvent("navigation_start_screen_ready") }
        assertTrue(pageUrl(activity).startsWith("https://entry.example/app?"))
        assertEquals("https://entry.example/app", vm.currentPage.value)
        assertEquals("https://entry.example/app", event("screen_mapper_resolved").getString("target_url"))
    }

    @Test
    fun aVerificationRequestShowsTheVerificationScreenAndItsTokenAnswersIt() {
        val (activity, vm) = start()
        runUntil { vm.uiState.value.startupGate is Ready }
        // On an IO thread, so the suspended request doesn't block the main looper that runUntil
        // drives.
        val answer = CoroutineScope(Dispatchers.IO).async { HumanVerificationManager.requestVerification("bridge", "risk") }
        // A non-null requestFlow value is the pending request the screen answers.
        runUntil { HumanVerificationManager.requestFlow.value != null && "Human verification" in texts(activity.window.decorView) }
        verificationPage(activity).onToken("tok-9")
        runUntil { answer.isCompleted }
        assertEquals("tok-9", answer.getCompleted())
    }

    @Test
    fun aGuestLoginChallengeWaitsForTheVerificationTokenOrFailure() {
        // Guest login now demands verification, so the start gate waits on it.
        backend.requireHumanVerification = true
        val (activity, vm) = start()
        runUntil { vm.uiState.value.startupGate is HumanVerification }
        assertNull(vm.currentPage.value)
        // The launch makes the device session once the device id is stored, with no login yet.
        runUntil { backend.deviceAuth.sessions.size == 1 }
        // Past 2.5 s the attempt's guard logs the wait; the start still waits for the answer.
        runUntil { hasEvent("human_verification_guest_login_wait_timeout") }
        // The timeout event alone doesn't open a page.
        assertNull(vm.currentPage.value)
        verificationPage(activity).onToken("tok-1")
        runUntil { vm.currentPage.value != null }
        assertEquals(Ready("guest_login"), vm.uiState.value.startupGate)
        // last: the login retried with the token carries it as verifyToken.
        assertEquals("tok-1", backend.jsonBodiesFor(BackendStub.GUEST_LOGIN).last().get("verifyToken").asString)

        // A failure ends the wait too; the start goes on without a login.
        val (second, vm2) = start()
        runUntil { vm2.uiState.value.startupGate is HumanVerification }
        verificationPage(second).onFailure("expired")
        runUntil { vm2.currentPage.value != null }
        assertEquals(Ready("human_verification_failed"), vm2.uiState.value.startupGate)
    }

    @Test
    fun theNetworkErrorRouteShowsTheNativeErrorPage() {
        val (activity, vm) = start()
        runUntil { vm.uiState.value.startupGate is Ready }
        // Replaces the content so the start route is the error page.
        activity.setContent { AppContent("/networkError", vm, activity) }
        runUntil { "Network error" in texts(activity.window.decorView) }
        // Retry navigates (replacing the page) to the home route, which resolves to the web page.
        Analytics.events.clear()
        click(activity.window.decorView, "Retry")
        runUntil { "Network error" !in texts(activity.window.decorView) }
        assertEquals("https://${DomainState.currentDomain}", event("screen_mapper_resolved").getString("target_url"))
    }

    @Test
    fun withoutTheBackendTheStartStillEndsOnTheWebPage() {
        // Stopped before the start, so every backend call fails.
        backend.stop()
        val (_, vm) = start()
        runUntil { hasEvent("navigation_start_screen_ready") }
        assertEquals(Ready("guest_login_failed"), vm.uiState.value.startupGate)
        assertEquals("https://${DomainState.currentDomain}", vm.currentPage.value)
    }

    @Test
    fun onlyTheCurrentVerificationSessionIsAnsweredAndABlankTokenIsNone() = runBlocking {
        // No activity here: the manager is driven directly.
        val first = async(Dispatchers.IO) { HumanVerificationManager.requestVerification("a", "r") }
        while (HumanVerificationManager.requestFlow.value == null) delay(10)
        val old = HumanVerificationManager.requestFlow.value!!
        // Failing the session answers its request with null.
        old.failureCallback()("closed")
        assertNull(first.await())
        val second = async(Dispatchers.IO) { HumanVerificationManager.requestVerification("b", "r") }
        while (HumanVerificationManager.requestFlow.value == null) delay(10)
        // A callback of the finished session after a new request leaves the new request pending.
        old.tokenCallback()("late")
        assertTrue(second.isActive)
        // A blank token answers null, the same as a failure.
        HumanVerificationManager.requestFlow.value!!.tokenCallback()(" ")
        assertNull(second.await())
    }
}
