/*
 * Runs one of fifteen numbered actions on a WebScreenModel, chosen by the fixed actionId. Id 0
 * retries the page and every other id reads model state, so callers must cast the Any? result to
 * the type their id returns. The retry builds a cache-busting URL. When recovering, it rebuilds
 * the WebView in place; otherwise it navigates to a home route that replaces the current one. Ids
 * outside 0–14 fall back to the WebView.
 */
package app.screen

import android.util.Log
import app.bridge.DomainPrefs
import bridge.PageTracker
import app.startup.WebLoadState
import app.startup.WebScreenModel
import app.web.UrlUtils
import kotlinx.coroutines.flow.update

// 描述：PageActionFunction 是页面操作函数，按 actionId 执行重试或读取页面状态
class PageActionFunction(
    private val pageModel: WebScreenModel,
    private val actionId: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (actionId) {
            0 -> {
                val tracker = pageModel.pageViewTracker
                // The counter is raised before the snapshot and tracking, so both report the new
                // count.
                pageModel.retryCount++
                pageModel.logWebViewSnapshot(
                    "retry",
                    pageModel.webView,
                    "retryCount=${pageModel.retryCount}"
                )
                // Adding the millisecond timestamp as "_t" makes each retry URL differ, so earlier
                // cached responses are not reused.
                val cacheBustTimestamp = System.currentTimeMillis().toString()
                // The base URL falls back in order: currentUrl if non-empty, else the WebView's
                // URL, else initialUrl when both are missing.
                val baseUrl = pageModel.currentUrl.ifEmpty { pageModel.webView.url ?: pageModel.initialUrl }
                val urlWithoutHash = UrlUtils.stripHash(baseUrl)
                val retryUrl = UrlUtils.withQueryParameter(urlWithoutHash, "_t", cacheBustTimestamp)

                Log.i("webTrace", "retry loadUrl=$retryUrl")

                // The recovery path also logs a tracking event with the new count and clears the
                // blank-screen failure flag. It resets the UI to loading at progress 0 with the
                // content hidden before rebuilding, then returns early.
                if (pageModel.isRecovering) {
                    val count = pageModel.retryCount
                    val params = tracker.baseProperties().apply {
                        put("trace_id", tracker.traceId)
                        put("retry_url", retryUrl)
                        put("retry_count", count)
                    }
                    PageTracker.track("retry_page_button_click", params)
                    tracker.reset()
                    pageModel.currentUrl = retryUrl
                    DomainPrefs.save(retryUrl)
                    pageModel.isRebuilding = false
                    pageModel.isRecovering = false
                    pageModel.blankScreenGuard.loadFailed = false

                    pageModel.state.update {
                        it.copy(
                            loadState = WebLoadState.LOADING,
                            loadingProgress = 0f,
                            isProgressVisible = true,
                            isWebContentVisible = false
                        )
                    }
                    pageModel.rebuildWebView(retryUrl, "manualRetry")
                    return Unit
                }
                // Outside recovery, the same flags are cleared, but the page is reloaded by
                // replacing the route instead of rebuilding the WebView.
                tracker.reset()
                pageModel.currentUrl = retryUrl
                DomainPrefs.save(retryUrl)
                pageModel.isRebuilding = false
                pageModel.isRecovering = false
                pageModel.appNavigator.navigate(pageModel.routeMapper.buildHomeRoute(retryUrl), replace = true)
                Unit
            }

            1 -> pageModel.bridgeManager?.bridge

            // True while either a rebuild or a recovery is in progress.
            2 -> pageModel.isRebuilding || pageModel.isRecovering

            3 -> pageModel.state.value.isWebContentVisible

            4 -> {
                pageModel.state.update {
                    it.copy(isWebContentVisible = true)
                }
                Unit
            }

            // Same base-URL fallback as the retry, but with the hash removed and no timestamp
            // added.
            5 -> {
                val baseUrl = pageModel.currentUrl.ifEmpty { pageModel.webView.url ?: pageModel.initialUrl }
                UrlUtils.stripHash(baseUrl)
            }

            6, 7, 8, 11 -> pageModel.webView

            9 -> pageModel.currentUrl

            10 -> pageModel.isRebuilding

            12 -> pageModel.bridgeManager

            13 -> pageModel.webViewClient

            14 -> pageModel.chromeClientHandler

            else -> pageModel.webView
        }
    }
}
