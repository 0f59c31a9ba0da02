/*
 * Reacts to a WebView's renderer going away on behalf of the WebScreenModel held as receiver. Each
 * call launches a PrefWriteCoroutine with the elapsed-realtime timestamp, refreshes the
 * pageViewTracker and sends a webview_render_gone event. Only when isCurrent is true does it mark
 * the model as rebuilding and put an error load state into its state flow.
 */
package app.startup

import admin.PrefWriteCoroutine
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import bridge.PageTracker
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.FunctionReferenceImpl

class RenderGoneAdapter(
    arity: Int,
    receiver: Any,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (WebView?, Boolean?, Int?, Boolean) -> Any? {
    override fun invoke(view: WebView?, didCrash: Boolean?, rendererPriority: Int?, isCurrent: Boolean) {
        val webScreenModel = this.receiver as WebScreenModel

        val scope = webScreenModel.screenModelScope
        val startedAt = SystemClock.elapsedRealtime().toString()
        scope.launch { PrefWriteCoroutine(startedAt, null, 7)() }
        val pageViewTracker = webScreenModel.pageViewTracker
        Log.i("WhiteScreenTracker", "Render process gone")
        pageViewTracker.refresh()
        val payload = pageViewTracker.baseProperties()
        payload.put("trace_id", pageViewTracker.traceId)
        payload.put("did_crash", didCrash)
        // renderer_priority is added only from API 26 up. Below that level the key is left out of
        // the payload.
        if (Build.VERSION.SDK_INT >= 26) {
            payload.put("renderer_priority", rendererPriority)
        }
        PageTracker.track("webview_render_gone", payload)
        // Stale calls stop here, after tracking, so an old WebView cannot put the live model into
        // the error state.
        if (!isCurrent) {
            val staleHash = view?.let { System.identityHashCode(it) }
            val currentHash = System.identityHashCode(webScreenModel.webView)
            Log.i(
                "webTrace",
                "onRenderProcessGone ignore stale hash=" + staleHash + " currentHash=" + currentHash
            )
            return
        }
        webScreenModel.isRebuilding = true
        val stateFlow = webScreenModel.state
        // The read and compareAndSet repeat until no other writer has changed the value in
        // between, so concurrent changes to other fields are kept.
        do {
            val current = stateFlow.value
        } while (!stateFlow.compareAndSet(current, current.copy(loadState = Error("Render process gone"))))
    }
}
