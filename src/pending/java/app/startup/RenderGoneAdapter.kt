package app.startup

import admin.PrefWriteCoroutine
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import app.bridge.PageViewTracker
import u4.QuadFunction
import v4.FunctionReferenceBase

class RenderGoneAdapter(
    pageTitle: Int,
    selector: Any,
    any: Class<*>,
    pageState: String,
    url: String,
    errorCode: Int
) : FunctionReferenceBase(pageTitle, selector, any, pageState, url, errorCode), QuadFunction<WebView?, Boolean?, Int?, Boolean, Unit> {
    /**
     * Reports a lost WebView renderer and moves the screen to an error state only when the
     * affected view is the current one.
     */
    override fun onRenderProcessGone(view: WebView?, didCrash: Boolean?, rendererPriority: Int?, isCurrent: Boolean) {
        val webScreenModel = this.receiver as WebScreenModel

        val scope = X0.b_2.C(webScreenModel)
        val startedAt = SystemClock.elapsedRealtime().toString()
        // The start time is recorded before any check, so it is written even for stale views.
        E4.A_2.o(scope, null, PrefWriteCoroutine(startedAt, null, 7), 3)
        val pageViewTracker = webScreenModel.pageViewTracker
        Log.i("WhiteScreenTracker", "Render process gone")
        pageViewTracker.refresh()
        val payload = pageViewTracker.createPayload()
        payload.put("trace_id", pageViewTracker.traceId)
        payload.put("did_crash", didCrash)
        // Renderer priority is added only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            payload.put("renderer_priority", rendererPriority)
        }
        PageViewTracker.track("webview_render_gone", payload)
        // A view that is no longer current only gets logged by identity hash, leaving rebuilding
        // and state unchanged.
        if (!isCurrent) {
            val staleHash = view?.let { System.identityHashCode(it) }
            val currentHash = System.identityHashCode(webScreenModel.webView)
            Log.i(
                "webTrace",
                "onRenderProcessGone ignore stale hash=" + staleHash + " currentHash=" + currentHash
            )
            return
        }
        webScreenModel.rebuilding = true
        val stateFlow = webScreenModel.state
        // Compare-and-set loop: retries until the copy with the error load state replaces the
        // exact value it was built from.
        do {
            val current = stateFlow.value
        } while (!stateFlow.h(current, current.copy(loadState = LoadState.Error("Render process gone"))))
    }
}
