/*
 * Dispatches three-argument callbacks to one of two receivers according to selector. Selectors 0,
 * 1, 3 and 4 forward to logWebViewSnapshot on a WebScreenModel. Selector 2 reports a network load
 * error and hands it to the model's domainSwitcher. Any other value updates a
 * ConnectionStateHolder and returns its status. Arguments arrive untyped and are cast in each
 * branch, so a caller must pass the types that branch expects or the cast throws.
 */
package app.startup

import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import bridge.PageTracker
import app.recovery.ConnectionState
import app.recovery.ConnectionStateHolder
import kotlin.jvm.internal.FunctionReferenceImpl

class WebViewCallbackAdapter(
    arity: Int,
    receiver: Any,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val selector: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?, Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        when (this.selector) {
            0 -> {
                (this.receiver as WebScreenModel).logWebViewSnapshot(first as String, second as WebView?, third as String)
                return Unit
            }

            1 -> {
                (this.receiver as WebScreenModel).logWebViewSnapshot(first as String, second as WebView?, third as String)
                return Unit
            }

            2 -> {
                val failedUrl = first as String
                // The error code may arrive as any Number and is narrowed to Int; a null here
                // fails the cast.
                val errorCode = (second as Number).toInt()
                val description = third as String?
                val webScreenModel = this.receiver as WebScreenModel
                // isRebuilding is set before tracking and before domainSwitcher.handleLoadError,
                // so the flag is already on when the switcher runs.
                webScreenModel.isRebuilding = true
                val pageViewTracker = webScreenModel.pageViewTracker
                Log.i("WhiteScreenTracker", "Network error: " + errorCode)
                pageViewTracker.refresh()
                val payload = pageViewTracker.baseProperties()
                payload.put("failed_url", failedUrl)
                payload.put("error_code", errorCode.toString())
                // A null description is sent as an empty string, so the payload always carries the
                // key.
                payload.put("description", description ?: "")
                payload.put("trace_id", pageViewTracker.traceId)
                PageTracker.track("domain_error_trigger", payload)
                webScreenModel.domainSwitcher.handleLoadError(errorCode, failedUrl)
                return Unit
            }

            3 -> {
                (this.receiver as WebScreenModel).logWebViewSnapshot(first as String, second as WebView?, third as String)
                return Unit
            }

            4 -> {
                (this.receiver as WebScreenModel).logWebViewSnapshot(first as String, second as WebView?, third as String)
                return Unit
            }

            else -> {
                val fromWeb = first as Boolean
                val reason = second as String
                val duration = third as Long?
                val connectionStateHolder = this.receiver as ConnectionStateHolder
                // When fromWeb is false, the stored state is left untouched and defaultStatus() is
                // returned instead of currentStatus().
                if (!fromWeb) {
                    return connectionStateHolder.defaultStatus()
                }
                // Expiry is measured on the elapsed-realtime clock; no duration means no expiry.
                val expiresAt: Long? = if (duration != null) SystemClock.elapsedRealtime() + duration else null
                connectionStateHolder.state = ConnectionState(true, reason, expiresAt)
                return connectionStateHolder.currentStatus()
            }
        }
    }
}
