package app.bridge

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.offline.OfflineAssetLoader
import app.offline.OfflineManager
import app.user.AccessTokenStore
import com.welvitra.come.model.BridgeFailure
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.backend.BackendStub
import webclient.ExitInterceptor
import webview.BridgeWebView

/** Keeps every script the WebView evaluates (the stock shadow keeps the last one only). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebBridgeTest {
    private val backend = BackendStub().start()
    private lateinit var activity: Activity
    private lateinit var webView: BridgeWebView
    private val scripts get() = (shadowOf(webView) as RecordingWebView).scripts
    private var nextId = 0

    @Before fun setUp() {
        // Points the API base URL at the local stub. tearDown clears it.
        System.setProperty("come.api.baseUrl", backend.baseUrl)
        // OfflineManager.domains is shared across tests, so it is emptied to keep earlier packages
        // out.
        OfflineManager.domains.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        webView = BridgeWebView(activity)
        activity.setContentView(webView)
    }

    @After fun tearDown() {
        System.clearProperty("come.api.baseUrl")
        backend.stop()
    }

    private fun until(what: String, done: () -> Boolean) {
        // Polls for up to 10 s and runs queued main-looper tasks between checks, so scripts posted
        // there get evaluated.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; scripts: $scripts" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Posts a message the way the page does and returns its id. */
    private fun post(type: String, action: String, payload: String = "null"): String {
        // Ids are unique within a test instance, so a reply is matched by its replyTo.
        val id = "w-${nextId++}"
        val page = shadowOf(webView).getJavascriptInterface("ComeAppBridge") as AppJsBridge
        page.postMessage("""{"id":"$id","type":"$type","action":"$action","payload":$payload}""")
        return id
    }

    /** Sends a request and waits for the reply script tied to it. */
    private fun request(action: String, payload: String = "null"): String {
        val id = post("request", action, payload)
        until("reply to $action") { scripts.any { "\"replyTo\":\"$id\"" in it } }
        // If several scripts name the id, the newest one is taken.
        return scripts.last { "\"replyTo\":\"$id\"" in it }
    }

    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    @Test
    fun everyRegisteredActionAnswersItsRequest() {
        // Each action gets a payload it accepts. The loop checks only that a response, not an
        // error, comes back.
        val actions = mapOf(
            "getFreshToken" to "null", "getHostAndPort" to "null", "getFcmToken" to "null", "getAfId" to "null",
            "getFbChannelParams" to "null", "getAppInfo" to "null", "getAccessToken" to "null",
            "getPrefixedDeviceId" to "null", "getAnalyticsInfo" to "null", "getAuthState" to "null",
            "getEmptyString" to "null", "handleUnit" to "null", "saveFreshToken" to "\"f1\"",
            "saveAccessToken" to "\"a1\"", "shareContent" to "{\"type\":\"\"}", "openLink" to "\"https://x.test/\"",
            "openInternal" to "\"https://x.test/p\"", "addToMessageQueue" to "\"m1\"", "login" to "\"u1\"",
            "readAssetJson" to "\"missing\"", "trackEvent" to "{\"scene\":\"s\",\"eventType\":\"e\",\"accountId\":\"a\",\"sessionId\":\"x\"}",
            "saveImageToGallery" to "{\"fileName\":\"a.png\",\"path\":\"/missing.png\"}",
            "collectRiskInfo" to "{}", "bridgeSuspendInsets" to "null", "bridgeSuspendTrimQueue" to "null",
            "bridgeSuspendAppInfo" to "null", "onSetIntercept" to "{\"message\":\"stay\"}",
            "onClearIntercept" to "null", "onConfirmExitApp" to "null",
        )
        for ((action, payload) in actions) {
            assertTrue(action, request(action, payload).contains("\"type\":\"response\""))
        }
        assertTrue(request("getHostAndPort").contains("\"payload\":{\"host\":\"127.0.0.1\",\"port\":8080}"))
        assertEquals("a1", AccessTokenStore.accessToken)
        assertTrue(request("getAccessToken").contains("\"payload\":\"a1\""))
        val appInfo = request("bridgeSuspendAppInfo")
        assertTrue(appInfo, listOf("\"systemName\":\"Android\"", "\"packageName\":\"com.welvitra.come\"", "\"appName\":\"Come\"").all { it in appInfo })
        // The risk report is sent in the background, so the test waits until the stub has received
        // it.
        until("trackEvent's risk report") { backend.riskPayloads.isNotEmpty() }
        val risk = backend.riskPayloads.single()
        assertEquals("e", risk["event_type"].asString)
        assertEquals(listOf("a", "x"), listOf("account_id", "session_id").map { risk.getAsJsonObject("subject")[it].asString })
    }

    @Test
    fun exitInterceptAndInsetsReadsAnswerWhatWasSet() {
        // Wired as WebScreenModel.buildWebView wires the screen's interceptor.
        val exit = ExitInterceptor(activity, webView.jsBridgeManager.scope) { webView }
        webView.jsBridgeManager.onSetIntercept = exit::setIntercept
        webView.jsBridgeManager.onClearIntercept = exit::clear
        request("onSetIntercept", "{\"message\":\"stay\"}")
        assertTrue(request("bridgeSuspendExitIntercept").contains("\"payload\":{\"enabled\":true,\"message\":\"stay\"}"))
        request("onClearIntercept")
        assertTrue(request("bridgeSuspendExitIntercept").contains("\"payload\":{\"enabled\":false}"))

        // Before any insets are applied, the reply has no payload.
        assertFalse(request("bridgeSuspendInsets").contains("\"payload\""))
        val density = activity.resources.displayMetrics.density
        // The insets are given in pixels for 24dp and 48dp. The bridge reports them in dp, so the
        // answer is 24.0 and 48.0 at any density.
        ViewCompat.dispatchApplyWindowInsets(webView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, (24 * density).toInt(), 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, (48 * density).toInt())).build())
        assertTrue(request("bridgeSuspendInsets").contains("\"payload\":{\"top\":24.0,\"bottom\":48.0}"))
    }

    @Test
    fun unknownActionsFailedHandlersAndEvents() {
        val unknown = request("noSuchAction")
        assertTrue(unknown.contains("\"type\":\"error\"") && unknown.contains("\"code\":\"INVALID_ACTION\""))
        // A number where a token string is expected makes the handler fail, and this is reported
        // as HANDLER_ERROR.
        val failed = request("saveAccessToken", "42")
        assertTrue(failed.contains("\"type\":\"error\"") && failed.contains("\"code\":\"HANDLER_ERROR\""))

        // An event reaches its handler but gets no reply; invalid JSON is dropped.
        val before = scripts.size
        post("event", "addToMessageQueue", "\"e1\"")
        (shadowOf(webView).getJavascriptInterface("ComeAppBridge") as AppJsBridge).postMessage("{not json")
        until("event handled") { webView.jsBridgeManager.session.messageQueue.contains("e1") }
        // One more idle lets a late reply script be counted. None comes for an event or for
        // invalid JSON.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, scripts.size)
    }

    @Test
    fun shareContentPointsTheIntentAtTheApp() {
        assertTrue(request("shareContent", "{\"type\":\"whatsapp\",\"title\":\"T\",\"link\":\"https://l.test/\"}").contains("\"payload\":true"))
        val whatsapp = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals("T\nhttps://l.test/", whatsapp.getStringExtra(Intent.EXTRA_TEXT))

        request("shareContent", "{\"type\":\"telegram\",\"title\":\"T\"}")
        val link = shadowOf(activity).nextStartedActivity
        assertEquals("tg://msg?text=T", link.dataString)
        assertEquals("org.telegram.messenger", link.`package`)

        val image = File(activity.cacheDir, "s.png").apply { writeBytes(byteArrayOf(1, 2)) }
        request("shareContent", "{\"type\":\"telegram\",\"title\":\"T\",\"image\":\"${image.path}\"}")
        val withImage = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "org.telegram.messenger", withImage.action to withImage.`package`)
        assertTrue(withImage.hasExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun sendRequestCompletesOnTheResponseAndTimesOut() {
        val manager = webView.jsBridgeManager
        // The 5,000 ms timeout is long enough for the fake reply below to arrive first.
        val answered = manager.scope.async { manager.bridge.sendRequest("pageInfo", mapOf("q" to 1), 5_000) }
        until("request dispatched") { scripts.any { "\"action\":\"pageInfo\"" in it } }
        // This is the id of the outgoing request, which the fake page reply must echo in
        // meta.replyTo.
        val id = Regex("\"id\":\"([^\"]+)\"").find(scripts.last())!!.groupValues[1]
        manager.bridge.onMessage("""{"id":"p-1","type":"response","action":"pageInfo","payload":"ok","meta":{"replyTo":"$id"}}""")
        until("answered") { answered.isCompleted }
        assertEquals("ok", answered.getCompleted())

        val silent = manager.scope.async { manager.bridge.sendRequest("pageInfo", null, 100) }
        // Advances the main-looper clock past the 100 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        until("timed out") { silent.isCompleted }
        val failure = silent.getCompletionExceptionOrNull() as BridgeFailure
        assertEquals("TIMEOUT", (failure.payload as Map<*, *>)["code"])
    }

    @Test
    fun checkApkUpgradeAppliesFullThenDeltaAndIsServed() {
        backend.addResourcePackage("h5", "1.0.0", zip("index.html" to "v1", "js/app.js" to "a1"), updateType = 1, cacheAddress = "https://game.test/")
        assertTrue(request("checkApkUpgrade", "{\"bizType\":\"h5\"}").contains("\"payload\":1"))
        until("full applied") { scripts.any { "\"action\":\"updateProgress\"" in it && "\"status\":\"success\"" in it } }
        val updater = OfflineManager.domains["game.test"]!!.updater
        assertEquals("v1", File(updater.domainDir, "index.html").readText())

        // 1.0.1 has an empty full zip and a delta from 1.0.0 that changes only js/app.js.
        // index.html keeping v1 shows the delta was applied.
        backend.addResourcePackage("h5", "1.0.1", zip(), updateType = 1, cacheAddress = "https://game.test/", deltas = mapOf("1.0.0" to zip("js/app.js" to "a2")))
        scripts.clear()
        request("checkApkUpgrade", "{\"bizType\":\"h5\"}")
        // Waits for both the progress script and the stored version 1.0.1.
        until("delta applied") { scripts.any { "\"action\":\"updateProgress\"" in it } && updater.prefs.getString("version", null) == "1.0.1" }
        assertEquals("a2", File(updater.domainDir, "js/app.js").readText())
        assertEquals("v1", File(updater.domainDir, "index.html").readText())

        val loader = OfflineAssetLoader(webView.context, updater.domainDir, "admin")
        assertEquals("a2", loader.handle("js/app.js")!!.data.reader().readText())
        // admin.css is not in the package, so it comes from the admin assets.
        assertTrue(loader.handle("admin.css")!!.data.reader().readText().isNotEmpty())

        // Nothing newer: the request fails.
        assertTrue(request("checkApkUpgrade", "{\"bizType\":\"h5\"}").contains("no new version"))
    }

    @Test
    fun checkApkUpgradeRefusesAZipLeavingItsFolder() {
        // The entry ../evil.txt would resolve to a path above domainDir.
        backend.addResourcePackage("evil", "1.0.0", zip("../evil.txt" to "x"), updateType = 1, cacheAddress = "https://evil.test/")
        request("checkApkUpgrade", "{\"bizType\":\"evil\"}")
        until("update finished") { scripts.any { "\"action\":\"updateProgress\"" in it } }
        assertTrue(scripts.last { "updateProgress" in it }.let { "\"status\":\"failed\"" in it && "outside of the destination" in it })
        val updater = OfflineManager.domains["evil.test"]!!.updater
        // Nothing is written above the folder, and no version is recorded.
        assertFalse(File(updater.domainDir.parentFile, "evil.txt").exists())
        assertNull(updater.prefs.getString("version", null))
    }

    @Test
    fun updateApkReportsProgressSuccessAndFailure() {
        val apk = ByteArray(200_000) { it.toByte() }
        backend.serveFile("/app.apk", apk)
        request("updateApk", "{\"url\":\"${backend.baseUrl}/app.apk\",\"fileName\":\"app.apk\"}")
        // Events come in order: start, then updates, then success with the saved path, or failed.
        val events = scripts.filter { "apkUpdateProgress" in it }
        assertTrue(events.first().contains("\"status\":\"start\""))
        assertTrue(events.any { "\"status\":\"update\"" in it })
        val done = File(webView.context.getExternalFilesDir("Download"), "app.apk")
        assertTrue(events.last().contains("\"status\":\"success\"") && events.last().contains(done.absolutePath))
        // The saved file has the full 200,000 bytes.
        assertEquals(apk.size.toLong(), done.length())

        request("updateApk", "{\"url\":\"not a url\",\"fileName\":\"x.apk\"}")
        assertTrue(scripts.last { "apkUpdateProgress" in it }.contains("\"status\":\"failed\""))
    }
}
