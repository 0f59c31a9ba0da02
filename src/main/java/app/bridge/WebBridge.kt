/*
 * Carries JSON messages between native code and the page in a WebView, in four types: request,
 * response, error and event. Outgoing messages are serialized and injected as a script. Incoming
 * JSON arrives through onMessage and is routed either to a registered handler or to the pending
 * request it answers. sendRequest parks a CompletableDeferred in pendingCalls under a fresh id. A
 * matching response or error, or the timeout job, completes it, and whichever comes first removes
 * the entry.
 */
package app.bridge

import webview.BridgeWebView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.welvitra.come.model.BridgeCode
import com.welvitra.come.model.BridgeFailure
import com.welvitra.come.model.BridgeMessage
import com.welvitra.come.model.BridgeMeta
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class WebBridge(
    val webView: BridgeWebView,
    private val scope: CoroutineScope
) {
    private val gson = Gson()
    /**
     * Keyed by the outgoing message id, and only present while a request awaits its reply or
     * timeout.
     */
    private val pendingCalls = ConcurrentHashMap<String, Pending>()
    /**
     * Keyed by action name; requests receive this bridge as the second argument, while events
     * receive null.
     */
    private val handlers = ConcurrentHashMap<String, (Any?, Any?, Any?) -> Unit>()
    private val idCounter = AtomicInteger(1)
    private val bridgeName = "ComeAppBridge"
    /** The main thread, where the offline-usage report (EvaluateScriptRunnable kind 0) is sent from. */
    val handler = android.os.Handler(android.os.Looper.getMainLooper())

/**
 * Combines the base-36 clock with a per-bridge counter so ids made in the same millisecond still
 * differ; for example, a clock value of 1295 and counter 7 give "n-zz-7".
 */
private fun newMessageId(): String {
        return "n-${System.currentTimeMillis().toString(36)}-${idCounter.getAndIncrement()}"
    }

    // 向网页端发送请求并挂起等待回复；超时后以 TIMEOUT 错误结束
    suspend fun sendRequest(
        action: String,
        payload: Any?,
        timeoutMillis: Long
    ): Any? {
        val id = newMessageId()
        val deferred = CompletableDeferred<Any?>()
        // The timeout only fails the deferred if nothing has completed it yet, and it drops the
        // map entry so a late reply is ignored.
        val timeoutJob = scope.launch {
            delay(timeoutMillis)
            if (deferred.isActive) {
                pendingCalls.remove(id)
                deferred.completeExceptionally(
                    BridgeFailure(
                        mapOf(
                            "code" to BridgeCode.TIMEOUT.code,
                            "message" to "Call to action '$action' timed out after ${timeoutMillis}ms"
                        )
                    )
                )
            }
        }
        // Registered before dispatch so that a fast reply already finds its entry.
        pendingCalls[id] = Pending(deferred, timeoutJob)
        dispatch(
            BridgeMessage(
                id = id,
                type = "request",
                action = action,
                payload = payload,
                meta = BridgeMeta(
                    ts = System.currentTimeMillis(),
                    src = "native"
                )
            )
        )

        // The finally block runs on success, failure or caller cancellation, so no entry or timer
        // outlives the call.
        return try {
            deferred.await()
        } finally {
            pendingCalls.remove(id)
            timeoutJob.cancel()
        }
    }

    fun sendEvent(action: String, payload: Serializable?) {
        val id = newMessageId()
        dispatch(
            BridgeMessage(
                id = id,
                type = "event",
                action = action,
                payload = payload,
                meta = BridgeMeta(
                    ts = System.currentTimeMillis(),
                    src = "native"
                )
            )
        )
    }

    /**
     * Null or empty input is ignored, and malformed JSON is logged and dropped; any other type
     * value falls through the when without effect.
     */
    fun onMessage(json: String?) {
        if (json.isNullOrEmpty()) return

        val message = try {
            gson.fromJson<BridgeMessage>(json, BridgeMessageTypeToken().type)!!
        } catch (_: JsonParseException) {
            println("Invalid JSON message from web: $json")
            return
        }

        when (message.type) {
            "request" -> {
                val handler = handlers[message.action]
                if (handler != null) {
                    // Handlers run in a new coroutine, so onMessage returns without waiting for
                    // them.
                    scope.launch {
                        handler(message, this@WebBridge, null)
                    }
                } else {
                    // Replies to an unknown action with an INVALID_ACTION error whose replyTo is
                    // the request's id.
                    dispatch(
                        BridgeMessage(
                            id = newMessageId(),
                            type = "error",
                            action = message.action,
                            payload = mapOf(
                                "code" to BridgeCode.INVALID_ACTION.code,
                                "message" to "No handler for action: ${message.action}"
                            ),
                            meta = BridgeMeta(replyTo = message.id)
                        )
                    )
                }
            }

            "response", "error" -> {
                // Uses meta.replyTo when present and otherwise falls back to the message's own id.
                val replyTo = message.meta?.replyTo ?: message.id
                // Replies with no pending entry, such as ones arriving after a timeout, are
                // dropped.
                val pending = pendingCalls.remove(replyTo) ?: return
                pending.timeoutJob.cancel()

                if (message.type == "response") {
                    pending.deferred.complete(message.payload)
                } else {
                    pending.deferred.completeExceptionally(BridgeFailure(message.payload))
                }
            }

            "event" -> {
                // Events for actions without a handler are silently ignored.
                val handler = handlers[message.action] ?: return
                scope.launch {
                    handler(message, null, null)
                }
            }
        }
    }

    /**
     * A second registration for the same action replaces the first.
     */
    fun registerHandler(action: String, handler: (Any?, Any?, Any?) -> Unit) {
        handlers[action] = handler
    }

    /**
     * Embeds the Gson JSON directly as a JavaScript object literal. The script calls
     * window.__ComeAppBridge__._handleMessage when it exists and otherwise falls back to
     * window.postMessage with target '*'.
     */
    fun dispatch(message: BridgeMessage) {
        val json = gson.toJson(message)
        val script = """
            (function() {
                const message = new MessageEvent('message', { data: $json });
                if (window.__${bridgeName}__ && typeof window.__${bridgeName}__._handleMessage === 'function') {
                    window.__${bridgeName}__._handleMessage(message);
                } else if (window.postMessage) {
                    window.postMessage($json, '*');
                }
            })();
        """.trimIndent()

        // The script is not evaluated here; it is wrapped in EvaluateScriptRunnable with kind 1
        // and handed to webView.post.
        webView.post(EvaluateScriptRunnable(this, script, 1))
    }
}
