package app.bridge

/**
 * Runs a script in the bridge's WebView on the view's thread (kind 1); kind 0 sends the offline-usage
 * JSON to the page as the `offlineUsage` event. The [target] is the WebBridge.
 */
class EvaluateScriptRunnable(
    private val target: Any?,
    private val script: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        // Any other kind does nothing.
        when (kind) {
            // Here the script text is JSON, parsed to a map before sending.
            0 -> (target as WebBridge).sendEvent("offlineUsage", com.google.gson.Gson().fromJson(script, HashMap::class.java))
            1 -> (target as WebBridge).webView.evaluateJavascript(script, null)
        }
    }
}
