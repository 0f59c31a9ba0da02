package app.recovery

import android.webkit.WebView
import app.bridge.AppJsBridge

/**
 * Receives the failing URL and its HTTP status, for example 404.
 */
fun interface HttpErrorReporter {
    fun reportError(errorUrl: String, httpStatusCode: Int)
}

/**
 * errorCode may be null when no code is available.
 */
fun interface SslErrorReporter {
    fun reportError(errorUrl: String, errorCode: Int?)
}

/**
 * didCrash and priority may be null. isPrimaryView tells whether the lost view was the current
 * primary one.
 */
fun interface RendererGoneHandler {
    fun handleGone(view: WebView?, didCrash: Boolean?, priority: Int?, isPrimaryView: Boolean)
}

/**
 * What AppWebViewClient hands its events to: [primary] is the current WebView (callbacks from
 * others are skipped), [bridgePage] the bridge offline-usage reports go to, [logSnapshot] the
 * snapshot log; main-frame errors go to [resourceError], [httpError] and [sslError].
 */
class WebViewDelegates(
    val primary: () -> WebView,
    val bridgePage: () -> AppJsBridge,
    val logSnapshot: (String, WebView?, String) -> Unit,
    val pageStarted: (WebView, String) -> Unit,
    val pageFinished: (WebView, String) -> Unit,
    val commitVisible: (WebView, String) -> Unit,
    val legacyError: (Int, String?) -> Unit,
    val resourceError: (String, Int, String?) -> Any?,
    val httpError: HttpErrorReporter,
    val sslError: SslErrorReporter,
    val rendererGone: RendererGoneHandler,
)
