package app.bridge

import android.webkit.JavascriptInterface

/** The JavaScript interface the page's bridge object posts its messages to (JSON strings). */
class AppJsBridge(private val bridge: WebBridge) {
    /**
     * The WebView calls this on its own background thread, not the main one.
     */
    @JavascriptInterface
    fun postMessage(json: String?) {
        bridge.onMessage(json)
    }

    /** The bridge, on whose handler app.callbacks.ActionLambda kind 5 posts the offline-usage report. */
    val channel: WebBridge get() = bridge
}
