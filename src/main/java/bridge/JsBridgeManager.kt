package bridge

import android.content.Context
import app.bridge.AppJsBridge
import app.bridge.WebBridge
import app.route.AppNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import webview.BridgeWebView

/**
 * Builds the page's bridge for one WebView: the WebBridge and the JavaScript interface
 * ("ComeAppBridge") the page posts its messages to. The screen sets the navigator, the extra
 * handlers and the exit-intercept callbacks.
 */
class JsBridgeManager(context: Context, webView: BridgeWebView) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val bridge = WebBridge(webView, scope)

    var navigator: AppNavigator? = null
    var handlers: List<Any> = emptyList()
    var onSetIntercept: ((Map<String, Any?>) -> Unit)? = null
    var onClearIntercept: (() -> Unit)? = null
    var onConfirmExitApp: (() -> Unit)? = null

    init {
        webView.addJavascriptInterface(AppJsBridge(bridge), "ComeAppBridge")
    }
}
