/*
 * Decides whether a WebView page needs recovery and reloads it through a single silent rebuild
 * with a cache-busting URL. Callers set the public rendererGone, loadFailed and currentGeneration
 * fields, and needsRecovery combines them with the recovered flag and the error supplier.
 * checkStartupBlank checks the generation and the recovery state before confirmWhiteScreen runs a
 * diagnostic script whose result goes to a dispatcher. silentRebuild asks shouldRebuild, marks
 * recovered, resets the white-screen tracker and hands the new URL to onSilentRebuild.
 */
package app.recovery

import app.web.UrlUtils
import R.CallbackDispatcher
import app.web.WebPageProbe
import bridge.PageTracker
import kotlinx.coroutines.CoroutineScope
import android.util.Log
import android.webkit.WebView

/**
 * 渲染稳定与白屏恢复子系统。
 *
 * 职责是：
 *   1) 维护"是否需要恢复"的复合判定；
 *   2) 封装 silentRebuild 入口。
 */
class SilentRebuildController(
    scope: CoroutineScope,
    private val initialUrl: String,
    private val traceContext: WebEntryInfo,
    val whiteScreenTracker: PageTracker,
    val currentWebView: () -> WebView,
    private val currentRequestedUrl: () -> String,
    private val isErrorOccurred: () -> Boolean,
    val logSnapshot: (String, WebView?, String) -> Unit,
    val shouldSwitchDomainForFailedUrl: (String) -> Boolean,
    val switchCurrentDomain: () -> Unit,
    private val onSilentRebuild: (String) -> Unit,
    val onWhiteScreenError: (String, String) -> Unit,
) {
    var rendererGone: Boolean = false
    var loadFailed: Boolean = false
    // 是否已经执行过恢复重建
    var recovered: Boolean = false
    /**
     * Compared with the generation passed to checkStartupBlank, so a check scheduled under an
     * older value is dropped.
     */
    var currentGeneration: Int = 0

    /**
     * Because recovered is included, startup blank checks stop once a rebuild has run.
     */
    fun needsRecovery(): Boolean = rendererGone || loadFailed || isErrorOccurred.invoke() || recovered

    fun shouldRebuild(reason: String): Boolean {
        // 空白页、Chrome 错误页或旧版 WebView 的失败原因总是触发重建
        val forceRendererRebuild = reason.contains("\"href\":\"about:blank\"") ||
            reason.contains("chrome-error://chromewebdata/") ||
            reason.contains("legacy_webview")
        // Either the recovered flag or the _wr=1 marker that silentRebuild appends is enough to
        // refuse a rebuild, even when a forced reason is present.
        if (recovered || initialUrl.contains("_wr=1")) return false
        // Without a forced reason, a rebuild needs a recent renderer loss, a push entry or a
        // recovery launch, so an ordinary launch with a plain failure reason returns false.
        return forceRendererRebuild || traceContext.recentRendererGone || traceContext.entrySource == "push" || traceContext.isRecoveryLaunch
    }

    fun currentUrl(): String {
        val requestedUrl = currentRequestedUrl.invoke()
        // An empty requested URL falls back to the WebView's own URL, and to initialUrl when that
        // is null.
        return if (requestedUrl.isNotEmpty()) {
            requestedUrl
        } else {
            currentWebView.invoke().url ?: initialUrl
        }
    }

    fun silentRebuild(failedUrl: String, reason: String): Boolean {
        val rendererGoneAgeMs = traceContext.msSinceRendererGone
        val recentRendererGone = traceContext.recentRendererGone
        val entrySource = traceContext.entrySource

        if (!shouldRebuild(reason)) {
            Log.i(
                "webTrace",
                "silentRebuild skip reason=$reason entrySource=$entrySource recentRendererGone=$recentRendererGone recentRendererGoneAgeMs=$rendererGoneAgeMs alreadyRecovered=$recovered initialUrl=$initialUrl"
            )
            return false
        }
        // Set before onSilentRebuild runs, so any later call is refused by shouldRebuild.
        recovered = true
        // The requested URL takes precedence, and failedUrl is used only when it is empty.
        val targetUrl = UrlUtils.normalizeUrl(currentRequestedUrl.invoke().ifEmpty { failedUrl })
        val cacheBustKey = System.currentTimeMillis().toString()
        // 追加防缓存参数与重建标记，避免重复恢复
        val recoveryUrl = UrlUtils.withQueryParameter(
            UrlUtils.withQueryParameter(targetUrl, "_t", cacheBustKey),
            "_wr",
            "1"
        )
        Log.i(
            "webTrace",
            "silentRebuild recover reason=$reason failedUrl=$failedUrl recoverUrl=$recoveryUrl entrySource=$entrySource recentRendererGone=$recentRendererGone recentRendererGoneAgeMs=$rendererGoneAgeMs"
        )
        // Clears the tracker before the reload so that the new load starts from fresh tracking
        // state.
        whiteScreenTracker.reset()
        onSilentRebuild.invoke(recoveryUrl)
        return true
    }

    /**
     * The startup blank check of [generation]: skipped when a rebuild came in between or another
     * recovery is under way; otherwise the page is probed and a blank one recovered.
     */
    fun checkStartupBlank(generation: Int) {
        // A mismatched generation means a rebuild happened after this check was scheduled.
        if (generation != currentGeneration) {
            Log.i("webTrace", "startupBlankGuard cancel reason=invalidated generation=$generation currentGeneration=$currentGeneration")
            return
        }
        if (needsRecovery()) {
            Log.i("webTrace", "startupBlankGuard cancel rendererGone=$rendererGone loadFailed=$loadFailed error=${isErrorOccurred()} recovered=$recovered")
            return
        }
        confirmWhiteScreen(currentUrl())
    }

    /** Reads the page's state by script; a blank page switches domain, rebuilds once, or shows the error. */
    fun confirmWhiteScreen(failedUrl: String) {
        val webView = currentWebView()
        // Logs the WebView state before the asynchronous probe, which reports back later on the
        // callback.
        logSnapshot("confirmWhiteScreen", webView, "failedUrl=$failedUrl")
        // The white-screen callback (CallbackDispatcher kind 1) reads the answer.
        webView.evaluateJavascript(WebPageProbe.DIAG_SCRIPT) { CallbackDispatcher(this, failedUrl, webView, 1).invoke(it) }
    }

    /** Whether the page reported a load error (for the startup blank guard's log). */
    fun errorOccurred(): Boolean = isErrorOccurred()
}
