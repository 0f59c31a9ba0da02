package bridge

import app.bridge.Analytics
import app.web.UrlUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.util.UUID

/**
 * Page-view and white-screen events of one web screen: every event carries the screen's trace
 * properties, the page URL and [traceId], which the loaded URL also carries as "trace_id".
 */
class PageTracker(
    val scope: CoroutineScope,
    private val traceProperties: () -> JSONObject,
    private val currentUrl: () -> String,
) {
    /**
     * Fixed for the tracker's life, so every event and every tracked URL share one id.
     */
    val traceId: String = UUID.randomUUID().toString()
    var loadingPageStartMs: Long? = null
    var watchdogJob: Job? = null
    private var pageUrl: String = ""

    /**
     * Before refresh, or after reset, the URL is read live from currentUrl.
     */
    fun baseProperties(): JSONObject = traceProperties().put("page_url", pageUrl.ifEmpty { currentUrl() })

    /** Takes the page URL now loaded into the following events. */
    fun refresh() {
        pageUrl = currentUrl()
    }

    /** Clears the white-screen state: the watchdog and the loading-page timer. */
    fun reset() {
        cancelWatchdog()
        loadingPageStartMs = null
        // Cleared so events after a reset read the live URL again.
        pageUrl = ""
    }

    fun cancelWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    fun buildTrackUrl(url: String): String = UrlUtils.withQueryParameter(url, "trace_id", traceId)

    fun trackDomainSwitch(domain: String) {
        track("domain_switch", baseProperties().put("trace_id", traceId).put("from_domain", domain))
    }

    /** One white-screen check: the page, whether it was blank, why, and what was done. */
    fun record(url: String, result: String, reason: String, action: String) {
        val properties = baseProperties()
        properties.put("trace_id", traceId)
        properties.put("url", url)
        properties.put("result", result)
        properties.put("reason", reason)
        properties.put("action", action)
        track("white_screen_check", properties)
    }

    companion object {
        fun track(name: String, properties: JSONObject) = Analytics.track(name, properties)
    }
}
