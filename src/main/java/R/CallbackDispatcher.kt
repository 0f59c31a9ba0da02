/*
 * Bundles five unrelated callback bodies behind one Function1, picked by kind: registering a
 * saved-state owner under a unique key, acting on a white-screen probe result, draining a queue
 * after a failure, applying a pending flow selection, and attaching a lifecycle observer. Kind 0
 * and the fallback branch run in a DisposableEffectScope and return a DisposeAction built from
 * their captured values; the other kinds return Unit. Each branch casts target, arg and extra to
 * fixed types, so a constructor call with mismatched values fails with ClassCastException only
 * when invoked.
 */
package R

import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.v_2
import bridge.PageTracker
import app.callbacks.BranchCoroutine
import androidx.compose.runtime.DisposableEffectScope
import app.device.DeviceInfo
import app.flow.FlowBinder
import app.flow.FlowEvent
import app.flow.FlowHost
import app.flow.FlowSlot
import app.handlers.JobLauncher
import app.host.DispatchLambda
import app.observers.LifecycleCallbackObserver
import app.observers.ObserverConfig
import app.queues.ElementQueue
import app.queues.FailedPoll
import app.recovery.SilentRebuildController
import app.session.SessionState
import app.util.ValueHolder
import app.web.WebPageProbe
import com.google.firebase.messaging.u_2

/**
 * Kinds 0 to 3 have dedicated branches, and any other kind value falls through to the
 * lifecycle-observer branch.
 */
class CallbackDispatcher(val target: Any?, val arg: Any?, val extra: Any?, val kind: Int) : Function1<Any?, Any?> {

    // kind selects which callback body runs; target/arg/extra hold its captured values.
    override fun invoke(input: Any?): Any? {
        when (this.kind) {
            0 -> {
                val wrapper = this.target as MapWrapper
                val savedStateOwner = this.extra as SavedStateOwner
                input as DisposableEffectScope
                val entryMap = wrapper.owners
                // A duplicate key throws before either map is touched, so both pendingStates and
                // owners stay unchanged.
                if (entryMap.contains(this.arg)) {
                    throw IllegalArgumentException("Key ${this.arg} was used multiple times ")
                }
                // Any pending state for this key is dropped before the owner is stored under it.
                wrapper.pendingStates.remove(this.arg)
                entryMap.put(this.arg, savedStateOwner)
                // The returned DisposeAction carries tag 0 along with the same wrapper, key and
                // owner that were registered.
                return DisposeAction(wrapper, this.arg, savedStateOwner, 0)
            }
            1 -> {
                val rebuildController = this.target as SilentRebuildController
                val failedUrl = this.arg as String
                val webView = this.extra as WebView
                input as String
                val whiteScreenReason = WebPageProbe.decodeJsResult(input)
                val rendererGone = rebuildController.rendererGone
                val tracker = rebuildController.whiteScreenTracker
                // The blank verdict combines the decoded JS result with the controller's
                // rendererGone flag.
                val confirmed = WebPageProbe.isBlankContent(whiteScreenReason, rendererGone)
                Log.i(
                    "webTrace",
                    "confirmWhiteScreen result raw=${input} decoded=${whiteScreenReason} isBlank=${confirmed}"
                )
                if (confirmed) {
                    // Domain switching takes priority, so shouldRebuild is consulted only when no
                    // switch is wanted. The chosen outcome label is recorded before any action
                    // runs.
                    val shouldSwitchDomain = rebuildController.shouldSwitchDomainForFailedUrl.invoke(failedUrl)
                    val shouldSilentRebuild = !shouldSwitchDomain && rebuildController.shouldRebuild("confirmWhiteScreen:$whiteScreenReason")
                    tracker.record(failedUrl, "blank", whiteScreenReason, if (shouldSwitchDomain) "domain_switch" else if (shouldSilentRebuild) "silent_rebuild" else "show_error")
                    if (shouldSwitchDomain) {
                        rebuildController.switchCurrentDomain.invoke()
                    } else {
                        // When silentRebuild returns false, the failure is logged, tracked as
                        // retry_page_view with trace id, URL and reason, and then passed to
                        // onWhiteScreenError.
                        if (!rebuildController.silentRebuild(failedUrl, "confirmWhiteScreen:$whiteScreenReason")) {
                            Log.i("webTrace", "showWhiteScreenError failedUrl=$failedUrl reason=$whiteScreenReason")
                            val props = tracker.baseProperties()
                            props.put("trace_id", tracker.traceId)
                            props.put("failed_url", failedUrl)
                            props.put("reason", whiteScreenReason)
                            PageTracker.track(
                                "retry_page_view",
                                props,
                            )
                            rebuildController.onWhiteScreenError.invoke(failedUrl, whiteScreenReason)
                        }
                    }
                } else {
                    // When the page is not blank, it resumes from the WebView's current URL and
                    // falls back to failedUrl when url is null.
                    val resumeUrl = WebPageProbe.resumeUrlFor(webView.url ?: failedUrl)
                    Log.i("webTrace", "confirmWhiteScreen defer jsState=${whiteScreenReason} resumeUrl=${resumeUrl}")
                    tracker.record(failedUrl, "not_blank", whiteScreenReason, "restart_watchdog")
                    // cancelWatchdog is called before watchdogJob is replaced with the newly
                    // launched BranchCoroutine job.
                    tracker.cancelWatchdog()
                    tracker.watchdogJob = JobLauncher.launch(
                        tracker.scope,
                        null,
                        BranchCoroutine(
                            tracker,
                            resumeUrl,
                            null,
                            10
                        ),
                        3
                    )
                }
            }
            2 -> {
                val handler = this.target as DispatchLambda
                val messaging = this.arg as u_2
                val deviceInfo = this.extra as DeviceInfo
                input as Throwable
                // The throwable goes to the handler first, and then the queue is closed with it.
                handler.invoke(input)
                val queue = messaging.p as ElementQueue
                queue.closeWith(input, false)
                // Every remaining element goes to onUndelivered with the same throwable. A
                // FailedPoll result is turned into null, which ends the loop through break.
                while (true) {
                    var element = queue.poll()
                    if (element is FailedPoll) element = null
                    deviceInfo.onUndelivered(element ?: break, input)
                }
            }
            3 -> {
                val host = this.target as FlowHost
                val slot = this.arg as FlowSlot
                val sessionState = this.extra as SessionState
                input as FlowEvent
                FlowBinder.bind(input, host.controller)
                val pending = input.pending
                val resolved = FlowHost.resolve(host, pending.value)
                // When resolve keeps the pending value, it returns early, so no selection,
                // visibility or changed flag is touched.
                if (resolved == pending.value) return Unit
                // The resolved value goes to both the controller and slot selections. After that
                // the event is hidden, its onChanged fires and the session is marked changed.
                host.controller.selection.value = resolved
                slot.selection.value = resolved
                input.visible.value = false
                input.onChanged.invoke()
                sessionState.changed = true
            }
            else -> {
                val lifecycleOwner = this.target as v_2
                val config = this.arg as ObserverConfig
                val callback = this.extra as Function1<Any?, Any?>
                input as DisposableEffectScope
                // The holder starts at 0 and is shared by the observer and the returned
                // DisposeAction.
                val holder = ValueHolder(0)
                val observer = LifecycleCallbackObserver(config, holder, callback)
                // The observer is registered on the owner's lifecycle, and the DisposeAction
                // tagged 4 keeps the owner, observer and holder together.
                lifecycleOwner.h().a(observer)
                return DisposeAction(lifecycleOwner, observer, holder, 4)
            }
        }
        return Unit
    }
}
