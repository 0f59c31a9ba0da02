/*
 * Bundles many small callbacks into one Function1, where `kind` picks the branch and `owner` and
 * `target` hold the values that branch casts back to its own types. Some branches act on the
 * argument directly: they record or invalidate scope reads, shut down a runner after an error,
 * unschedule a handler task, post a script carrying a URL and its source, draw a span or store a
 * settings value. Others start an effect (a lifecycle observer, a back callback, an overlay, a
 * panel link) and return the matching disposer. The caller must pair each kind with the right
 * owner, target and argument types, or invoke fails with ClassCastException.
 */
package app.callbacks

import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import backeffect.BackEffectEntry
import backhandler.BackHandlerState
import backpress.CallbackHandle
import backpress.CallbackInfo
import app.bridge.AppJsBridge
import app.bridge.EvaluateScriptRunnable
import bridge.BridgeView
import com.google.firebase.messaging.CallbackRegistry
import dispatch.HandlerDispatcher
import dispatch.ResumeTask
import disposers.CleanupAction
import drawing.DrawSource
import drawing.DrawTarget
import effects.DisposeAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import observers.EventObserverLambda
import org.json.JSONObject
import outline.OutlineSpec
import page.WebSession
import panels.EmptyDisposable
import panels.OverlayController
import panels.OverlayEntry
import panels.PanelLaunchLambda
import panels.PanelNode
import panels.PanelSlot
import prefstore.MutablePrefs
import scopes.ScopeHandle
import settings.SettingsRepository
import tasks.TaskEntry
import tasks.TaskGroup
import tasks.TaskItem
import app.startup.WebScreenModel
import java.util.concurrent.CancellationException

/**
 * The fields are untyped and are only cast inside invoke, so a wrong pairing is not caught at
 * construction.
 */
class ActionLambda(
    val kind: Int,
    val owner: Any?,
    val target: Any?
) : Function1<Any?, Any?> {

    /**
     * Fixes kind 1 with the registry as owner and the changed values as target, which is the order
     * branch 1 casts them in.
     */
    constructor(changedValues: Set<*>, registry: ScopeRegistry) : this(
        kind = 1,
        owner = registry,
        target = changedValues
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val scope = target as ScopeHandle
            val registry = owner as ScopeRegistry
            // Kind 0 queues the read value together with its scope; it invalidates nothing here.
            registry.pendingReads.add(ScopedRead(arg, scope))
            Unit
        }
        1 -> {
            val changedValues = target as Set<Any?>
            val registry = owner as ScopeRegistry
            // Values outside the changed set are ignored, and a changed value with no observation
            // entry adds nothing.
            if (arg in changedValues) {
                val invalidated = registry.invalidations
                // An observed value maps either to a single scope or to a set of scopes
                val observed = registry.observations[arg]
                if (observed != null) {
                    // If scopes A and B both observe a value, the entry is a set and both are
                    // invalidated; a lone observer is stored as the scope itself.
                    if (observed is MutableScatterSet<*>) {
                        observed.forEach { node ->
                            invalidated.add(node as ScopeHandle)
                        }
                    } else {
                        invalidated.add(observed as ScopeHandle)
                    }
                }
            }
            Unit
        }
        2 -> {
            // The read is always recorded, but it is added to the cleanup set only when that set
            // is non-null.
            val cleanup = target as MutableScatterSet<Any?>?
            val impl = owner as ReadRecorder
            impl.recordRead(arg)
            cleanup?.add(arg)
            Unit
        }
        3 -> {
            val throwable = target as Throwable?
            val root = owner as RecomposeRunner
            val error = arg as Throwable?
            synchronized(root.stateLock) {
                // The incoming error is attached as suppressed only when both throwables exist and
                // it is not a cancellation; the cause and the ShutDown state are set together
                // under stateLock.
                if (throwable != null && error != null && error !is CancellationException) {
                    throwable.addSuppressed(error)
                }
                root.closeCause = throwable
                root.stateFlow.value = RunnerState.ShutDown
            }
            Unit
        }
        4 -> {
            val runnable = target as ResumeTask
            val dispatcher = owner as HandlerDispatcher
            // Drops any pending post of this runnable, so it will not run later from the handler.
            dispatcher.handler.removeCallbacks(runnable)
            Unit
        }
        5 -> {
            val uri = owner as Uri
            val addTuple = target as AppJsBridge?
            val source = if (arg as Boolean) "local" else "remote"
            val map = mapOf("source" to source, "url" to uri.toString())
            // With no bridge or no channel nothing is posted, but the branch still returns Unit.
            if (addTuple != null) {
                addTuple.channel?.let { cb ->
                    val attributesJson = JSONObject(map).toString()
                    // The JSON of source and url is handed to a script runnable on the channel's
                    // handler thread.
                    cb.handler.post(EvaluateScriptRunnable(cb, attributesJson, 0))
                }
            }
            Unit
        }
        6 -> {
            val page = owner as WebSession
            val webView = target as WebView
            DisposeAction(arg as DisposableEffectScope, page, webView)
        }
        7 -> {
            val provider = owner as LifecycleOwner
            val task = target as BridgeView
            // The observer is added before the resume check, and onResume runs only when the task
            // is not already resumed, which avoids a double resume.
            val observer = EventObserverLambda(1, task)
            provider.lifecycle.addObserver(observer)
            if (!task.resumed) {
                task.onResume()
            }
            // The cleanup gets the owner and the observer so it can undo the registration.
            CleanupAction(provider, observer, task, 2)
        }
        8 -> {
            run {
                val model = owner as WebScreenModel
                val entry = target as MutableValueHolder
                (model.webView.parent as? ViewGroup)?.removeView(model.webView)

                Log.i("webTrace", "AndroidView.factory ts=${System.currentTimeMillis()} instanceId=${(entry.value as Number).toInt()} current=${model.webView.url} original=${model.webView.originalUrl} attached=${model.webView.isAttachedToWindow}")

                // Timers and the view are resumed before the WebView becomes the factory result.
                model.webView.resumeTimers()
                model.webView.onResume()
                return@run model.webView
            }
        }
        9 -> {
            val entry = target as BackEffectEntry
            val state = owner as BackHandlerState
            val registry = state.registry
            // The registry is used directly when present; otherwise the dispatcher owner must
            // exist, or error throws IllegalStateException.
            if (registry != null) {
                CallbackRegistry.register(registry, entry.registration)
            } else {
                val dispatcherOwner = state.dispatcherOwner ?: error("Unreachable")
                val callback = entry.callback
                val info = CallbackInfo(callback, null)
                val handle = CallbackHandle(callback, info)
                // Adding the handle to the callback's cancellables lets the callback reach its
                // registration.
                callback.cancellables.add(handle)
                CallbackRegistry.register(dispatcherOwner.dispatcher().registry, handle)
            }
            DisposeAction(2, state, entry)
        }
        10 -> {
            val fragment = target as OverlayEntry
            val controller = owner as OverlayController
            // The entry is attached before visibility is set to true; DisposeAction kind 3 gets
            // the same pair.
            controller.host.attach(fragment)
            controller.visible.setValue(true)
            DisposeAction(3, controller, fragment)
        }
        11 -> {
            val scope = owner as CoroutineScope
            val panel = target as PanelNode
            // Launching does not wait for the panel work, and the branch returns an
            // EmptyDisposable instead of a disposer tied to the panel.
            scope.launch(block = PanelLaunchLambda(panel, null))
            EmptyDisposable()
        }
        12 -> {
            val parent = owner as PanelNode
            val child = target as PanelNode
            // The child is appended at once; DisposeAction kind 4 receives both nodes.
            parent.children.add(child)
            DisposeAction(4, parent, child)
        }
        13 -> {
            DisposeAction(5, owner as PanelNode, target as PanelSlot)
        }
        14 -> {
            val o = owner as TaskGroup
            val r = target as TaskItem
            // Kinds 14 and 15 differ only in the type of the element removed from the group.
            o.remove(r)
            Unit
        }
        15 -> {
            val o = owner as TaskGroup
            val r = target as TaskEntry
            o.remove(r)
            Unit
        }
        16 -> {
            val pointerKey = owner as OutlineSpec
            val downPoint = target as DrawSource
            (arg as DrawTarget).apply {
                // Both paths resolve start and end through the draw target; usesDefault picks the
                // static default drawer instead of drawSpan with a trailing 0f.
                if (pointerKey.usesDefault) {
                    DrawTarget.drawSpanDefault(
                        this, downPoint,
                        this.resolve(pointerKey.start),
                        this.resolve(pointerKey.end)
                    )
                } else {
                    drawSpan(
                        downPoint,
                        this.resolve(pointerKey.start),
                        this.resolve(pointerKey.end),
                        0f
                    )
                }
            }
            Unit
        }
        else -> {
            // Any kind outside 0–16, negatives included, lands here: the value is written under
            // VALUE_KEY, then the store is notified, and null is returned rather than Unit.
            val store = owner as SettingsRepository
            val value = target as String
            val handle = arg as MutablePrefs
            handle.set(SettingsRepository.VALUE_KEY, value)
            store.onValueStored(handle, value)
            null
        }
    }
}
