package webview

import android.content.Context
import android.webkit.WebView
import bridge.JsBridgeManager

/** The page's WebView; it carries the JS bridge that talks to the page. */
class BridgeWebView(context: Context) : WebView(context) {
    /**
     * The bridge is created during construction, bound to this view, so it exists as soon as the
     * WebView does.
     */
    val jsBridgeManager = JsBridgeManager(context, this)
}
