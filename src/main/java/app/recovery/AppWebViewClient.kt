/*
 * Routes a WebView's loading callbacks to a WebViewDelegates bundle. Most page and error callbacks
 * first ask StaleWebViewGuard, given the view and delegates.primary, whether to skip the event.
 * They then log a snapshot and forward to the matching delegate. shouldInterceptRequest serves
 * https requests for registered offline hosts from rule resolvers and reports offline usage once
 * per entry through the page bridge. shouldOverrideUrlLoading sends non-web schemes to other apps
 * or a store page and routes user clicks on web links through navigator.
 */
package app.recovery

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.AppJsBridge
import app.callbacks.ActionLambda
import app.offline.OfflineRegistry
import app.route.AppNavigator
import app.util.StaleWebViewGuard
import java.net.URISyntaxException
import java.net.URLEncoder

private const val TAG = "WebViewClient"

class AppWebViewClient(
    val delegates: WebViewDelegates,
) : WebViewClient() {

    /**
     * Set after construction. While it is null, user clicks on other web URLs are still cancelled
     * in the WebView, but nothing navigates.
     */
    var navigator: AppNavigator? = null

    companion object {
        private const val INTENT_PACKAGE_KEY = "package="

        fun parseIntentPackage(url: String): String? {
            val startIndex = url.indexOf(INTENT_PACKAGE_KEY)
            return if (startIndex >= 0) {
                val packagePart = url.substring(startIndex + INTENT_PACKAGE_KEY.length)
                val endIndex = packagePart.indexOf(';')
                if (endIndex >= 0) packagePart.substring(0, endIndex) else packagePart
            } else {
                null
            }
        }
    }

    /**
     * The superclass default cancels the load, so the page never proceeds past a certificate
     * error. The error is then reported with the view's current URL, or "" when that is null.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onReceivedSslError",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        super.onReceivedSslError(view, handler, error)

        Log.i("webError", "sslError")
        delegates.logSnapshot(
            "onReceivedSslError",
            view,
            "primary=${error?.primaryError} failing=${view?.url}",
        )

        delegates.sslError.reportError(
            errorUrl = view?.url.orEmpty(),
            errorCode = error?.primaryError,
        )
    }

    /**
     * Only main-frame failures reach resourceError, while subresource errors are only logged. A
     * null error is passed on as code 0 with a null description.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onReceivedError",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        Log.i("webError", "url ${request?.url} error: $error")
        delegates.logSnapshot(
            "onReceivedError",
            view,
            "request=${request?.url} isMain=${request?.isForMainFrame} code=${error?.errorCode} desc=${error?.description}",
        )

        if (request != null && request.isForMainFrame) {
            delegates.resourceError.invoke(
                request.url.toString(),
                error?.errorCode ?: 0,
                error?.description?.toString(),
            )
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onReceivedHttpError",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        super.onReceivedHttpError(view, request, errorResponse)

        Log.i("webError", "url ${request?.url} httpError: $errorResponse")
        delegates.logSnapshot(
            "onReceivedHttpError",
            view,
            "request=${request?.url} isMain=${request?.isForMainFrame} status=${errorResponse?.statusCode}",
        )

        if (request != null && request.isForMainFrame) {
            val statusCode = errorResponse?.statusCode ?: 0
            // Only main-frame responses with status 400 or above are reported, such as 404 or 503.
            // A null response becomes 0 and is dropped, as is a 304.
            if (statusCode >= 400) {
                delegates.httpError.reportError(
                    errorUrl = request.url.toString(),
                    httpStatusCode = statusCode,
                )
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onPageStarted",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        super.onPageStarted(view, url, favicon)
        Log.i("webCheck", "pageStart, url: $url")
        delegates.logSnapshot("onPageStarted", view, "url=$url")
        // The view!! assumes the platform always supplies a view here. A null url is passed on as
        // "".
        delegates.pageStarted(view!!, url.orEmpty())
    }

    /**
     * This is the deprecated error callback. Unlike the newer overload, it forwards every call to
     * legacyError with no main-frame check.
     */
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onReceivedErrorLegacy",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        delegates.logSnapshot(
            "onReceivedErrorLegacy",
            view,
            "errorCode=$errorCode description=$description failingUrl=$failingUrl",
        )
        delegates.legacyError(errorCode, failingUrl)
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // This runs off the UI thread under the WebViewClient contract. Requests from any WebView
        // other than the primary one are never intercepted.
        if (view != delegates.primary()) {
            return null
        }
        Log.i("webIntercept", "intercept")
        val url = request.url ?: return null
        val offlineWebViewBridge: AppJsBridge = delegates.bridgePage()
        var resp: WebResourceResponse? = null
        // The offline entry is looked up by exact host, and hosts without an entry fall through to
        // super.
        url.host?.let { OfflineRegistry.entries[it] }?.let { entry ->
            val onReportOfflineUsage = ActionLambda(5, url, offlineWebViewBridge)
            if (url.host == entry.host) {
                Log.i("Offline", "uri is: $url")
            }
            for (rule in entry.rules) {
                // Only https requests for the rule's authority and path prefix are served offline
                val hitRule = url.scheme == "https" &&
                        url.authority == rule.authority && url.path!!.startsWith(rule.pathPrefix)
                val resolver = if (hitRule) rule.resolver else null
                if (resolver == null) continue
                // pathPrefix is used as a regex and only its first match is removed. For example,
                // prefix "/app" on "/app/js/main.js" leaves "/js/main.js" for the resolver.
                val realPath = url.path!!.replaceFirst(rule.pathPrefix.toRegex(), "")
                resp = resolver.handle(realPath)
                // The first rule whose resolver returns a response wins, and later rules are not
                // tried.
                if (resp != null) break
            }
            // Usage is reported once per entry, on the first intercepted .html request, with true
            // when that page was served offline. Requests for other files neither report nor set
            // the flag.
            if (!entry.reported) {
                val path = url.path
                if (path != null && path.endsWith(".html")) {
                    Log.i("Offline1", "report uri is: $url $resp")
                    onReportOfflineUsage(resp != null)
                    entry.reported = true
                }
            }
        }
        // A null result from the rules falls back to super, so the WebView loads over the network.
        return resp ?: super.shouldInterceptRequest(view, request)
    }

    /**
     * Visibility and finish callbacks use the same guard-then-forward pattern as the error
     * callbacks, without calling super.
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onPageCommitVisible",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        delegates.logSnapshot("onPageCommitVisible", view, "url=$url")
        delegates.commitVisible(view, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (StaleWebViewGuard.shouldSkipCallback(
                "onPageFinished",
                view,
                delegates.primary,
            )
        ) {
            return
        }
        delegates.logSnapshot("onPageFinished", view, "url=$url")
        delegates.pageFinished(view, url)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // The view is compared by identity, so the delegate learns whether the lost renderer
        // belonged to the primary view. This callback is not filtered by the stale guard.
        val isPrimaryView = view === delegates.primary()
        logRendererGone(view, detail)

        val didCrash: Boolean?
        val priority: Int?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            didCrash = detail?.didCrash()
            priority = detail?.rendererPriorityAtExit()
        } else {
            didCrash = true
            priority = null
        }
        delegates.logSnapshot("onRenderProcessGone", view, "didCrash=$didCrash priority=$priority")

        delegates.rendererGone.handleGone(view, didCrash, priority, isPrimaryView)
        // Returning true tells WebView that the loss was handled, so the app process is not
        // killed. The dead view must not be reused.
        return true
    }

    /**
     * Logs at error level whether the renderer crashed or went away for another reason. A null
     * detail is logged as gone.
     */
    fun logRendererGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (detail != null && detail.didCrash()) {
            Log.e(TAG, "Render process crashed!")
            return true
        }
        Log.e(TAG, "Render process gone!")
        return true
    }
    /**
     * Non-http(s) links are handed to an external app (or its store page); user clicks on other
     * http(s) URLs are routed through [navigator].
     *
     * Returns 'true' to cancel loading in the WebView.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        // The cases are checked in order, so a redirect or POST triggered by a user gesture counts
        // as "click".
        val navType = when {
            request.hasGesture() -> "click"
            request.isRedirect -> "redirect"
            request.method == "POST" -> "formsubmit"
            else -> "other"
        }
        Log.d(TAG, "shouldOverrideUrlLoading: $url")
        // Handle custom URL schemes or intents
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            var packageName: String? = null
            try {
                // Special case: Intent URIs
                val intent =
                    if (url.startsWith("intent://")) {
                        // A page may hand the link to other apps only: no named component or selector.
                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                    } else {
                        // Other schemes, such as "tel:123", become a plain VIEW intent.
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    }
                // The intent is launched only when some activity resolves it. Otherwise the code
                // goes on to find a package for a store page.
                if (view.context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    view.context.startActivity(intent)
                    return true
                }
                // The intent's own package comes first, then the package= text of the raw URL.
                // With neither, as for an unhandled "tel:" link, the load is simply cancelled.
                packageName = intent.`package` ?: parseIntentPackage(url)

                if (packageName.isNullOrEmpty()) {
                    return true
                }
            } catch (e: URISyntaxException) {
                e.printStackTrace()
                return true
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                return true
            }
            // Opens the store page for the missing app. Any failure there is ignored, and the
            // WebView load is still cancelled.
            try {
                val openMarketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
                view.context.startActivity(openMarketIntent)
            } catch (e: Exception) { }
            return true
        }
        // Only user clicks to a different URL are routed in-app
        if (navType != "click") return false
        // Re-clicking the current URL lets it load in place instead of pushing a new route.
        if (url == view.url) return false
        val encodedUrl = URLEncoder.encode(url, "UTF-8")

            // 应用内使用自定义导航

        navigator?.navigate("/home?url=$encodedUrl", false)
        // The WebView never loads the clicked URL itself. Only the /home route receives it.
        return true
    }
}
