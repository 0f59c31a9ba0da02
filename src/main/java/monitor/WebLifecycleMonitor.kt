package monitor

import android.webkit.WebView
import app.bridge.Analytics
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Reports the state of the current WebView when the screen replaces it. */
class WebLifecycleMonitor(
    private val scope: CoroutineScope,
    private val webView: () -> WebView,
    private val currentUrl: () -> String,
    private val retryCount: () -> Int,
    private val isRebuilding: () -> Boolean,
    private val traceProperties: () -> JSONObject,
    private val isRecovering: () -> Boolean,
) {
    /** Called before a rebuild: the outgoing view's state is reported as "reset". */
    fun reset() {
        // Each value is read through its lambda at call time, so it describes the outgoing view
        // and not the one the rebuild creates.
        val properties = traceProperties()
        properties.put("stage", "reset")
        // identityHashCode tells WebView instances apart across rebuilds.
        properties.put("webview_hash", System.identityHashCode(webView()))
        properties.put("url", currentUrl())
        properties.put("retry_count", retryCount())
        properties.put("is_rebuilding", isRebuilding())
        properties.put("is_recovering", isRecovering())
        Analytics.track("webview_lifecycle", properties)
    }
}
