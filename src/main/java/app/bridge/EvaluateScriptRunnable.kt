package app.bridge

/** Runs a script in the bridge's WebView on the view's thread (kind 1: the [target] is the WebBridge). */
class EvaluateScriptRunnable(
    private val target: Any?,
    private val script: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as WebBridge).webView.evaluateJavascript(script, null)
        }
    }
}
