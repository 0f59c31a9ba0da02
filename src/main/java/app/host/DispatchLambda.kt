/*
 * Implements many unrelated single-argument callbacks in one class, picking the branch by the
 * integer kind given at construction. Each branch casts the stored captured value and the incoming
 * argument to the types that branch expects, does its work and returns either a result or Unit.
 * The branches cover recomposer shutdown, snapshot read tracking, detaching Android views, splash
 * and WebView logging, blank-page recovery, data store cleanup, preference pruning, collection
 * string helpers and progress-bar semantics. Nothing is shared between branches except the
 * captured value, so every caller must pair a kind with a captured object of the type that branch
 * casts to.
 */
package app.host

import app.bridge.SplashSettings
import app.bridge.WebBridge
import app.callbacks.Assertions
import app.callbacks.ComposeNodeHolder
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffectScope
import app.callbacks.AdminRouter
import app.callbacks.Recomposer
import app.callbacks.RecomposerState
import app.callbacks.RuntimeLambda
import app.callbacks.SingleSubscriptionManager
import app.collection.Defaults
import app.collection.IndexMap
import app.collection.LockedMap
import app.datastore.DataStoreSession
import app.datastore.Handle
import app.datastore.Initial
import app.web.WebPageProbe
import app.display.BlurEffectHost
import app.effects.Adapter
import app.handlers.JobStateStore
import app.insets.InsetsHolder
import app.layout.InsetsNode
import app.lazyinit.UninitializedValue
import app.node.ModifierNode
import app.prefs.PreferenceKey
import app.prefs.PreferenceState
import app.providers.DefaultProviders
import app.recovery.SilentRebuildController
import R.MapWrapper
import app.screen.SplashEffectResult
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import app.share.ShareTargets
import app.snapshot.Locked
import app.startup.HumanVerification
import app.startup.MainViewModel
import app.startup.UiState
import app.sync.SyncLock
import app.sync.SyncToken
import app.ui.DisposeTarget
import app.usage.UsageTracker
import app.window.MessageListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import android.webkit.WebView
import java.util.ArrayList
import java.util.concurrent.CancellationException

/**
 * Single-argument callback whose behaviour is selected by [kind]; each kind works on its own [captured] value.
 */
class DispatchLambda(
    @JvmField val kind: Int,
    @JvmField val captured: Any?,
) : (Any?) -> Any? {

    /**
     * Fixes the kind at 6 and keeps only the lock as the captured value, so invoking this instance
     * releases that lock whatever argument arrives.
     */
    constructor(lock: SyncLock, token: SyncToken) : this(6, lock)

    /**
     * A kind paired with a captured value or argument of the wrong type fails with
     * ClassCastException at the first cast, and any kind above 25 falls into the
     * progress-semantics branch.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> (captured as DefaultProviders).invoke()
        1 -> {
            val holder = captured as ComposeNodeHolder
            holder.accept(arg); Unit
        }
        2 -> {
            val recomposer = captured as Recomposer
            val throwable = arg as Throwable?
            val cancellation = CancellationException("Recomposer effect job completed").also { it.initCause(throwable) }
            // The runner check and the state change happen under the recomposer lock together;
            // with a live job the state moves to ShuttingDown and completion is left to the
            // handler, while with no job the cancellation is stored and the state goes straight to
            // ShutDown.
            synchronized(recomposer.lock) {
                val job = recomposer.runner
                if (job != null) {
                    recomposer.stateFlow.updateState(null, RecomposerState.ShuttingDown)
                    job.cancel(cancellation)
                    recomposer.pending = null
                    job.invokeOnCompletion(RuntimeLambda(3, recomposer, throwable))
                } else {
                    recomposer.failCancellation = cancellation
                    recomposer.stateFlow.updateState(null, RecomposerState.ShutDown)
                }
            }; Unit
        }
        3 -> {
            val manager = captured as SingleSubscriptionManager
            // Throws NullPointerException when the manager holds no subscription.
            val subscription = manager.subscription!!
            if (manager.subscription != subscription) {
                Assertions.fail("Requested a SingleSubscriptionSnapshotFlowManager to manage multiple subscriptions")
            }
            val watchSet = manager.workingWatchSet
            val soleObject = manager.workingSoleWatchedObject
            // The watch set grows in steps: the first read is stored as the sole object, and the
            // second moves both into a new set and clears the sole slot, so reading a then b
            // leaves the set {a, b} and the sole object null; later reads are added to the set.
            if (watchSet != null) {
                if (soleObject != null) {
                    Assertions.fail("workingSoleWatchedObject must be null when workingWatchSet is non-null")
                }
                watchSet.add(arg)
            } else if (soleObject != null) {
                val marker = Defaults.marker
                val newSet = LockedMap()
                newSet.add(soleObject); newSet.add(arg)
                manager.workingWatchSet = newSet; manager.workingSoleWatchedObject = null
            } else {
                manager.workingSoleWatchedObject = arg
            }
            Unit
        }
        4 -> {
            val transformer = captured as app.transform.Transformer
            val sink = arg as app.transform.TransformInput
            // Rebuilds the input from the argument's query, hash, group and result with a null
            // first field, then returns the value of the transform.
            transformer.transform(
                app.transform.TransformInput(
                    null,
                    sink.query,
                    sink.queryHash,
                    sink.group,
                    sink.result,
                )
            ).value
        }
        5 -> {
            val checker = captured as AdminRouter
            (arg as String).startsWith((checker.routes as Context).packageName, false)
        }
        6 -> {
            val lock = captured as SyncLock
            arg as Throwable?
            lock.release(null); Unit
        }
        7 -> {
            val wrapper = captured as MapWrapper
            // With no predicate set, every argument is accepted.
            wrapper.predicate?.test(arg) ?: true
        }
        8 -> {
            val locked = captured as Locked
            // The reads map is created on first use and registered under the current scope in
            // readsByScope, so later records for that scope go into the same map; current and its
            // scope must be non-null or the !! throws.
            synchronized(locked.lock) {
                val observed = locked.current
                val scope = observed!!.scope!!
                val key = observed.token
                val reads = observed.reads ?: IndexMap().also {
                    observed.reads = it
                    observed.readsByScope.set(scope, it)
                }
                observed.record(arg, key, scope, reads)
            }
            Unit
        }
        9 -> {
            val context = captured as Context
            val intent = arg as Intent
            // Restricts the intent to the package resolved for this context before it is sent.
            intent.setPackage(ShareTargets.resolvePackage(context))
            Unit
        }
        10 -> {
            val store = captured as JobStateStore
            val values = arg as Map<*, *>
            store.update(values); Unit
        }
        11 -> {
            val webView = captured as WebView
            arg as Context
            val parent: ViewParent? = webView.parent
            // An Android view that still has a parent cannot be added to another one, so the view
            // is detached before being returned for reuse.
            if (parent is ViewGroup) {
                parent.removeView(webView)
            }
            webView
        }
        12 -> {
            val settings = captured as SplashSettings
            arg as DisposableEffectScope
            Log.d("SplashScreen", "compose splash mode=${settings.mode} preview=${settings.preview} rgb=${settings.rgb} alpha=${settings.alpha} inverted=${settings.inverted}")
            SplashEffectResult()
        }
        13 -> {
            val view = captured as View
            arg as Context
            val parent: ViewParent? = view.parent
            // Same detach-before-return step as for the WebView, applied to a plain view.
            if (parent is ViewGroup) {
                parent.removeView(view)
            }
            view
        }
        14 -> {
            val instanceId = captured as State<*>
            val webView: WebView = arg as WebView
            // The state value must be a Number, and it is logged as an int.
            val traceInstanceId = (instanceId.value as Number).toInt()
            Log.i("webTrace", "AndroidView.onRelease ts=" + System.currentTimeMillis() + " instanceId=" + traceInstanceId + " current=" + webView.url + " attached=" + webView.isAttachedToWindow)
            val parent: ViewParent? = webView.parent
            if (parent is ViewGroup) {
                parent.removeView(webView)
            }
            Unit
        }
        15 -> {
            val activity = captured as Activity?
            arg as DisposableEffectScope

            // With no activity nothing is applied, but a dispose adapter is still returned.
            if (activity != null) {
                BlurEffectHost.applyMode(activity, 6, "enter")
                val window: Window = activity.window
                val controller = MessageListenerAdapter(window, activity.window.decorView)
                val holder = controller.impl as InsetsHolder
                holder.applyTypes(519)
                holder.commit()
            }
            Adapter(2, activity)
        }
        16 -> {
            val bridge = captured as WebBridge
            val bundledHash = arg as String
            bridge.sendEvent("resourceUpdated", bundledHash)
            Unit
        }
        17 -> {
            val viewModel = captured as MainViewModel
            val previous = arg as UiState
            // The new state is built from the model's current attempt and the challenge tag,
            // whatever the previous state held.
            val advanced = HumanVerification(viewModel.verificationAttempt, "guest_login_challenge")
            UiState(false, advanced)
        }
        18 -> {
            val controller = captured as SilentRebuildController
            val tracker = controller.whiteScreenTracker
            val recoveryTrace = arg as String
            // The raw JavaScript result string is decoded first, and the blank test runs on the
            // decoded quality.
            val quality = WebPageProbe.decodeJsResult(recoveryTrace)
            val blankEvidence = WebPageProbe.isBlankContent(quality, false)
            Log.i("webTrace", "startupBlankGuard result raw=$recoveryTrace decoded=$quality isBlank=$blankEvidence")
            if (blankEvidence) {
                val failedUrl = controller.currentUrl()
                val switchDomain = controller.shouldSwitchDomainForFailedUrl.invoke(failedUrl)
                // shouldRebuild is consulted only when no domain switch is needed, so the recorded
                // decision is domain_switch first, then silent_rebuild when a rebuild is allowed,
                // and otherwise show_error.
                val canSoft = if (!switchDomain && controller.shouldRebuild("startupBlankGuard:" + quality)) 1 else 0
                val decision = if (switchDomain) "domain_switch" else if (canSoft != 0) "silent_rebuild" else "show_error"
                tracker.record(failedUrl, "blank", quality, decision)
                if (switchDomain) controller.switchCurrentDomain.invoke()
                else controller.silentRebuild(failedUrl, "startupBlankGuard:" + quality)
            } else {
                tracker.record(controller.currentUrl(), "not_blank", quality, "guard_complete")
            }
            Unit
        }
        19 -> {
            val session = captured as DataStoreSession
            val failure = arg as Throwable?
            if (failure != null) session.updates.post(Initial(failure))
            // Checking the cached value first means the handle is closed only if it was already
            // created, and is never created just to be closed.
            if (session.handle.cachedValue !== UninitializedValue)
                (session.handle.value as Handle).close()
            Unit
        }
        // A collection that contains itself prints a placeholder instead of recursing into its own
        // toString.
        20 -> if (arg === (captured as AbstractCollection<*>)) "(this Collection)" else arg.toString()
        21 -> {
            val map = captured as AbstractMap<*, *>
            val entry = arg as Map.Entry<*, *>
            // Key and value are checked separately, so an entry whose value is the map itself
            // prints as "k=(this Map)".
            val k = if (entry.key === map) "(this Map)" else entry.key.toString()
            val v = if (entry.value === map) "(this Map)" else entry.value.toString()
            StringBuilder().append(k).append('=').append(v).toString()
        }
        22 -> {
            val target = captured as DisposeTarget
            arg as DisposableEffectScope
            Adapter(4, target)
        }
        23 -> {
            val node = captured as InsetsNode
            val other = arg as ModifierNode
            // The other node must also be an InsetsNode, and its insets are copied into this
            // node's consumed field; the branch always returns false.
            node.consumed = (other as InsetsNode).insets
            false
        }
        24 -> {
            val tracker = captured as UsageTracker
            val h = arg as PreferenceState
            var keptCount = 0L
            val entries = h.asMap().entries
            // Every set-valued preference keeps only today's day key if the set already contains
            // it, and is removed otherwise; for example, with today d2, {a:{d1,d2}, b:{d0}}
            // becomes {a:{d2}} and keptCount is 1.
            for (entry in entries) {
                val value = entry.value
                if (value is Set<*>) {
                    @Suppress("UNCHECKED_CAST") val key = entry.key as PreferenceKey<Set<String>>
                    val set = value as Set<String>
                    val now = tracker.dayKey(System.currentTimeMillis())
                    if (now !in set) h.remove(key)
                    else {
                        h.set(key, setOf(now))
                        keptCount++
                    }
                }
            }
            // When no set survived, the count key is removed rather than stored as zero.
            if (keptCount == 0L) h.remove(UsageTracker.countKey)
            else h.set(UsageTracker.countKey, keptCount)
            null
        }
        25 -> {
            @Suppress("UNCHECKED_CAST") val list = captured as ArrayList<String>
            list.add(arg as String)
            Unit
        }
        else -> {
            val valueProvider = captured as () -> Any?
            val receiver = arg as SemanticsPropertyReceiver
            val raw = valueProvider.invoke()
            // NaN counts as missing and falls back to zero
            val current = if (!(raw as Number).toFloat().isNaN()) raw as Float else null
            val resolved = current ?: 0.0f
            // The range is fixed at 0 to 1, so a provider value of 0.4 reports 0.4 of the bar and
            // a NaN reports 0.
            val range = ProgressBarRangeInfo(resolved, 0f..1.0f)
            receiver.set(SemanticsProperties.ProgressBarRangeInfo, range)
            Unit
        }
    }
}
