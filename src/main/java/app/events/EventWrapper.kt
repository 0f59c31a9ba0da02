/*
 * Serves as many unrelated helpers in one class: kind and the object held in value decide an
 * instance's role. Each method casts value to the type it needs, so calling a method meant for
 * another role fails at the cast. The roles are a latch released by task callbacks, a header list
 * edited by set, addUnchecked and removeAll and frozen by build, animation specs, pointer tracking
 * that carries state between calls, a depth-ordered node set, transforms on a CompositeHost, and
 * logging and deep-link storage on a ServiceRuntime. Constructors fill value, and later calls read
 * or mutate it.
 */
package app.events

import accessibility.NodeInfo
import accessibility.ProviderBridge
import accessibility.ProviderBridgeApi26
import android.content.Context
import android.graphics.Region
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import animation.AnimVector
import animation.AnimationDefaults
import animation.BoundedFloatSpec
import animation.FloatSpec
import animation.FloatSpecs
import animation.VectorSpec
import app.callbacks.ComponentBase
import app.callbacks.CompositeHost
import androidx.compose.runtime.mutableStateOf
import app.callbacks.StreamSource
import app.deviceauth.ConfigKeys
import app.deviceauth.ConsentState
import app.deviceauth.ConsentStates
import app.deviceauth.EventLogger
import app.deviceauth.EventService
import app.deviceauth.LogBridge
import app.deviceauth.LogChannel
import app.deviceauth.LogEventTask
import app.deviceauth.ServiceRuntime
import app.deviceauth.Setting
import androidx.compose.ui.unit.IntRect
import bootstrap.ContextHolder
import androidx.collection.MutableLongObjectMap
import com.google.firebase.messaging.u_2
import connection.ConnectionCallback
import connection.ServiceClient
import coords.PositionMapper
import coroutine.ResumeHandle
import deferred.LazySource
import deferred.LazyValue
import app.session.Collector
import flow.DataStream
import flow.MappingCollector
import graphics.Checks
import graphics.ColorSet
import graphics.ColorSource
import com.google.android.gms.tasks.OnCanceledListener
import handlers.ChangeBatch
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import headerutil.HeaderChecks
import http.HeaderSet
import input.PointerInput
import layout.LayoutNode
import layout.NodeSet
import layout.Nodes
import material.ColorLocals
import material.ColorOverride
import material.ColoredNode
import material.ContentLocals
import pointer.PointerChange
import pointer.PointerState
import pointer.RawPointer
import com.google.firebase.inject.Provider
import runtime.RuntimeErrors
import specs.SharedSpecs
import status.ResultStatus
import store.ManagedStore
import store.StoreOwner
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import timing.DefaultTimer
import ui.UiErrors
import windowinsets.ControllerApi30
import windowinsets.ControllerLegacy
import wrappers.Payload
import wrappers.PayloadHolder
import java.util.concurrent.CountDownLatch

class EventWrapper : OnSuccessListener<Any?>, OnFailureListener, OnCanceledListener, LazySource, Provider<Any>, DataStream,
    FloatSpecs, VectorSpec, StoreOwner, ConnectionCallback, ColorSource {

    @JvmField
    val kind: Int

    /**
     * Every method rereads value on each call, and removeAll rereads it on every loop pass.
     */
    @JvmField
    var value: Any? = null

    constructor(kind: Int, value: Any?) {
        this.kind = kind
        this.value = value
    }

    constructor(client: ServiceClient) {
        kind = 26
        value = client
    }

    /**
     * 4 leaves value null, 10 makes the header list with room for 20 entries, 11 makes a count-1
     * latch for the task callbacks, 22 makes the pointer-state map used by buildMeasureResult, and
     * any unlisted kind makes an empty HashSet.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            1 -> value = mutableStateOf(false)
            2 -> value = Region()
            4 -> {}
            10 -> value = ArrayList<Any?>(20)
            11 -> value = CountDownLatch(1)
            16 -> value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ProviderBridgeApi26(this) else ProviderBridge(this)
            22 -> value = MutableLongObjectMap<Any?>()
            23 -> value = NodeSet(Nodes.depthOrder)
            // Only a store that is not closed is activated. If it is already marked entered,
            // RuntimeErrors.fail is called first, and entered is set after activation.
            24 -> {
                val store = ManagedStore()
                value = store
                if (!store.closed) {
                    if (store.entered) {
                        RuntimeErrors.fail("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    store.activate()
                    store.entered = true
                }
            }
            else -> value = HashSet<Any?>()
        }
    }

    constructor(view: View) {
        kind = 15
        // From Android R the controller also gets the view assigned; earlier versions use the
        // legacy controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = ControllerApi30(view)
            controller.view = view
            value = controller
        } else {
            value = ControllerLegacy(view)
        }
    }

    /**
     * With a model, the specs come from a kind-20 wrapper holding one bounded spec per component;
     * without a model, one SharedSpecs serves every component. The result is wrapped in u_2, which
     * the four animation overrides read.
     */
    constructor(float: Float, model: AnimVector?) {
        kind = 21
        val defaultMarker = AnimationDefaults.marker
        val specs: FloatSpecs = if (model != null) {
            EventWrapper(
                model,
                float
            )
        } else {
            SharedSpecs(float)
        }

        value = u_2(
            specs
        )
    }

    constructor(model: AnimVector, float: Float) {
        kind = 20
        val size = model.size()
        val array = Array(size) {
            BoundedFloatSpec(float, model.component(it))
        }
        value = array
    }

    companion object {
        @Volatile
        @JvmField
        var instance: EventWrapper? = null

        /**
         * Only a one-character string goes through ConsentStates.fromChar; null, empty or longer
         * strings give UNINITIALIZED. For example, "ab" does not read its first character.
         */
        @JvmStatic
        fun fromString(value: String?): EventWrapper {
            val state = if (!TextUtils.isEmpty(value) && value!!.length <= 1) ConsentStates.fromChar(value[0])
            else ConsentState.UNINITIALIZED
            return EventWrapper(5, state)
        }

    }

    /**
     * Deletes every entry with that name, ignoring case, before adding, so set replaces rather
     * than adds.
     */
    fun set(name: String, value: String) {
        HeaderChecks.checkName(name)
        HeaderChecks.checkValue(value, name)
        removeAll(name)
        HeaderChecks.appendPair(this, name, value)
    }

    fun translate(x: Float, y: Float) {
        (value as CompositeHost).transform().translate(x, y)
    }

    /**
     * The kind parameter shadows the field. 1 maps to verbose, 2 to an error channel, 4 to debug,
     * 5 to a warning channel, and anything else, including 3, to info. For errors and warnings,
     * ignore picks the service channel; otherwise allowStub false picks the other channel and true
     * the plain one. Example: kind 5, ignore false, allowStub false gives otherWarning.
     */
    fun dispatchEvent(kind: Int, eventName: String?, eventListeners: List<*>, ignore: Boolean, allowStub: Boolean) {
        val bridge: ComponentBase = value as LogBridge
        val logger = (bridge.owner as ServiceRuntime).logger
        ServiceRuntime.checkReady(logger)
        val channel: LogChannel = when (kind - 1) {
            0 -> logger.verbose
            1 -> if (ignore) logger.serviceError else if (!allowStub) logger.otherError else logger.error
            3 -> logger.debug
            4 -> if (ignore) logger.serviceWarning else if (!allowStub) logger.otherWarning else logger.warning
            else -> logger.info
        }
        // One to three arguments use the matching overload; zero or more than three log only
        // eventName and drop the arguments.
        when (eventListeners.size) {
            1 -> channel.logOne(eventListeners[0], eventName)
            2 -> channel.logTwo(eventListeners[0], eventName, eventListeners[1])
            3 -> channel.logThree(eventName, eventListeners[0], eventListeners[1], eventListeners[2])
            else -> channel.log(eventName)
        }
    }

    /**
     * kind 7 throws unless name is empty or null, then logs _err with origin auto, ignoring
     * params. Other kinds log an empty name as an error carrying params when a runtime exists, and
     * drop it silently otherwise. A non-empty name is posted as a LogEventTask.
     */
    fun logEventInternal(name: String?, params: String?, bundle: Bundle?) {
        when (kind) {
            7 -> {
                val logger = value as EventLogger
                if (!TextUtils.isEmpty(name)) {
                    throw IllegalStateException("Unexpected call on client side")
                }
                logger.logEvent("auto", "_err", bundle)
            }
            else -> {
                val service = value as EventService
                if (TextUtils.isEmpty(name)) {
                    val runtime = service.runtime
                    if (runtime != null) {
                        val logger = runtime.logger
                        ServiceRuntime.checkReady(logger)
                        logger.error.logOne(params, "AppId not known when logging event")
                    }
                } else {
                    service.scheduler().post(LogEventTask(this, name, params, bundle))
                }
            }
        }
    }

    /**
     * Must run on the scheduler's worker thread, and nothing is stored when the runtime is
     * restricted. Each bundle key becomes a query parameter after path. An empty bundle leaves the
     * stored link and timestamp untouched; otherwise both are saved, with the timestamp set to
     * now.
     */
    fun storeDeepLink(bundle: Bundle, path: String?) {
        val runtime = value as ServiceRuntime
        val scheduler = runtime.scheduler
        val preferences = runtime.preferences
        ServiceRuntime.checkReady(scheduler)
        scheduler.checkOnWorker()
        if (!runtime.isRestricted()) {
            val link: String?
            if (bundle.isEmpty) {
                link = null
            } else {
                val builder = Uri.Builder()
                builder.path(path)
                for (key in bundle.keySet()) {
                    builder.appendQueryParameter(key, bundle.getString(key))
                }
                link = builder.build().toString()
            }
            if (!TextUtils.isEmpty(link)) {
                ServiceRuntime.checkInitialized(preferences)
                preferences.deepLink.setValue(link)
                val timestamp = preferences.deepLinkTimestamp
                timestamp.set(System.currentTimeMillis())
            }
        }
    }

    /**
     * True only when a timestamp exists and strictly more than the retry interval has passed.
     * Example: stored 1000, now 5000, interval 3000 gives 4000 > 3000, true; with interval 4000 it
     * is false.
     */
    fun isIntervalElapsed(): Boolean {
        if (hasTimestamp()) {
            val runtime = value as ServiceRuntime
            val currentTimeMillis = System.currentTimeMillis()
            val preferences = runtime.preferences
            ServiceRuntime.checkInitialized(preferences)
            if (currentTimeMillis - preferences.deepLinkTimestamp.get() > runtime.config.getLong(null, ConfigKeys.retryInterval)) {
                return true
            }
        }
        return false
    }

    fun hasTimestamp(): Boolean {
        val preferences = (value as ServiceRuntime).preferences
        ServiceRuntime.checkInitialized(preferences)
        // A stored value of 0 or below counts as no timestamp.
        return preferences.deepLinkTimestamp.get() > 0L
    }

    override fun isInfinite(): Boolean = false

    override fun resolve(): Any =
        PayloadHolder((value as LazyValue).resolve() as Payload)

    /**
     * valueAt, velocityAt, durationNanos and endVelocity all forward unchanged to the u_2 held in
     * value.
     */
    override fun valueAt(playTime: Long, initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector =
        (value as u_2).c(playTime, initial, target, velocity)

    /**
     * onCanceled, onSuccess and onFailure each count the latch down, so whichever outcome comes
     * first releases the waiters; once the count is zero, later calls change nothing.
     */
    override fun onCanceled() {
        (value as CountDownLatch).countDown()
    }

    override fun velocityAt(playTime: Long, initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector =
        (value as u_2).e(playTime, initial, target, velocity)

    /**
     * Tries three sources in turn: the node's own color unless it is 16, then the ColorLocals
     * override when present and not 16, and otherwise the current ContentLocals colors.
     */
    override fun resolveColor(): Long {
        val node = value as ColoredNode
        val color = node.colorSource.resolveColor()
        if (color != 16L) {
            return color
        }
        val override = Nodes.currentValue(node, ColorLocals.override) as ColorOverride?
        if (override != null) {
            val overrideColor = override.color
            if (overrideColor != 16L) {
                return overrideColor
            }
        }
        return (Nodes.currentValue(node, ContentLocals.colors) as ColorSet).color
    }

    /**
     * A suspended result is returned as is so the caller suspends; any other result becomes Unit.
     */
    override fun collect(collector: Collector, continuation: ResumeHandle): Any? {
        val result = (value as StreamSource).collect(MappingCollector(1, collector), continuation)
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Unit
    }

    /**
     * Builds a new CompositeHost from the held context on every call.
     */
    override fun get(): Any {
        val context = (value as ContextHolder).context as Context
        return CompositeHost(context, DefaultTimer(), Setting(29), 29)
    }

    override fun onSuccess(result: Any?) {
        (value as CountDownLatch).countDown()
    }

    /**
     * Error code 0 requests the service with the client's scopes; any other code goes to
     * failureListener and is dropped when none is set.
     */
    override fun onResult(result: ResultStatus) {
        val client = value as ServiceClient
        if (result.errorCode == 0/* SUCCESS */) {
            client.requestService(null, client.scopes())
            return
        }
        val listener = client.failureListener
        listener?.onFailed(result)
    }

    override fun durationNanos(initial: AnimVector, target: AnimVector, velocity: AnimVector): Long =
        (value as u_2).l(initial, target, velocity)

    override fun endVelocity(initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector =
        (value as u_2).m(initial, target, velocity)

    /**
     * NodeSet keeps its nodes ordered by Nodes.depthOrder, given at construction.
     */
    fun addNode(node: LayoutNode) {
        if (!node.isAttached()) {
            UiErrors.illegalState("DepthSortedSet.add called on an unattached node")
        }
        (value as NodeSet).add(node)
    }

    fun addExtraData(virtualViewId: Int, info: NodeInfo, extraDataKey: String?, arguments: Bundle?) {}

    override fun onFailure(e: Exception) {
        (value as CountDownLatch).countDown()
    }

    /**
     * Skips validation and removal, so the same name can appear more than once.
     */
    fun addUnchecked(name: String, value: String) {
        HeaderChecks.appendPair(this, name, value)
    }

    /**
     * toTypedArray copies, so later edits to the list leave the returned HeaderSet unchanged.
     */
    fun build(): HeaderSet {
        val elements = (value as ArrayList<String>).toTypedArray()
        return HeaderSet(elements)
    }

    fun createNodeInfo(virtualViewId: Int): NodeInfo? = null

    fun findFocus(focus: Int): NodeInfo? = null

    /**
     * Example: a 100 x 50 host with insets 10, 5, 10, 5 becomes 80 x 40 and is translated by (10,
     * 5). Insets larger than the size make a side negative, which is reported through
     * Checks.illegalArgument before updateSize.
     */
    fun inset(left: Float, top: Float, right: Float, bottom: Float) {
        val host = value as CompositeHost
        val transform = host.transform()
        val width = Float.fromBits((host.size() shr 32).toInt()) - (right + left)
        val height = Float.fromBits((host.size() and 0xffffffffL).toInt()) - (bottom + top)
        // Width goes into the high 32 bits, height into the low 32 bits.
        val widthBits = width.toRawBits().toLong()
        val packed = (height.toRawBits().toLong() and 0xffffffffL) or (widthBits shl 32)
        if (!(Float.fromBits((packed shr 32).toInt()) >= 0.0f && Float.fromBits((packed and 0xffffffffL).toInt()) >= 0.0f)) {
            Checks.illegalArgument("Width and height must be greater than or equal to zero")
        }
        host.updateSize(packed)
        transform.translate(left, top)
    }

    /**
     * Only kind 23 prints its node set.
     */
    override fun toString(): String {
        return if (kind == 23) (value as NodeSet).toString() else super.toString()
    }

    fun performAction(uid: Int, commonMeta: Int, encoded: Bundle?): Boolean {
        return false
    }

    /**
     * value maps each pointer id to its last pressed state. A pointer with no stored state reports
     * its own uptime and position as previous values, with previousDown false. Otherwise the
     * stored uptime and down flag are used, and the stored screen position is converted through
     * measuresAvailable.
     */
    fun buildMeasureResult(measurable: PointerInput, measuresAvailable: PositionMapper): ChangeBatch {
        val previous = value as MutableLongObjectMap<Any?>
        val pointers = measurable.changes as List<*>
        val changes = MutableLongObjectMap<Any?>(pointers.size)
        val size = pointers.size
        for (index in 0 until size) {
            val pointer = pointers[index] as RawPointer
            val id = pointer.id
            val state = previous.get(id) as PointerState?
            val previousUptime: Long
            val previousPosition: Long
            val previousDown: Boolean
            if (state == null) {
                previousUptime = pointer.uptime
                previousPosition = pointer.position
                previousDown = false
            } else {
                previousUptime = state.uptime
                previousDown = state.down
                previousPosition = measuresAvailable.convertPosition(state.positionOnScreen)
            }
            val pointerId = pointer.id
            changes.put(
                pointerId,
                PointerChange(
                    pointerId, pointer.uptime, pointer.position, pointer.down, pointer.pressure,
                    previousUptime, previousPosition, previousDown, pointer.type, pointer.hover,
                    pointer.historical, pointer.scrollDelta, pointer.originalPosition, pointer.buttons
                )
            )
            // Pressed pointers overwrite their state for the next call, and released ones are
            // removed so a later press starts fresh. Example: pointer 3 pressed at uptime 100
            // reports previousUptime 100 and previousDown false; at 116 it reports previousUptime
            // 100 and previousDown true.
            val down = pointer.down
            if (down) {
                previous.put(id, PointerState(pointer.uptime, pointer.positionOnScreen, down))
            } else {
                previous.remove(id)
            }
        }
        val batch = ChangeBatch()
        batch.changes = changes
        batch.input = measurable
        return batch
    }

    fun removeNode(node: LayoutNode): Boolean {
        if (!node.isAttached()) {
            UiErrors.illegalState("DepthSortedSet.remove called on an unattached node")
        }
        return (value as NodeSet).remove(node)
    }

    /**
     * Names sit at even indices. On a match, index is held so the shifted pair is checked next.
     * Example: [A, 1, b, 2, a, 3] with name a becomes [b, 2].
     */
    fun removeAll(name: String) {
        var index = 0
        while (true) {
            // Names and values are stored as alternating entries.
            val namesAndValues = value as ArrayList<*>
            if (index >= namesAndValues.size) {
                return
            }
            if (name.equals(namesAndValues[index] as String, ignoreCase = true)) {
                namesAndValues.removeAt(index)
                namesAndValues.removeAt(index)
                index -= 2
            }
            index += 2
        }
    }

    /**
     * The pivot packs x float bits high and y low. Translating there, scaling and translating back
     * keeps the pivot point fixed. Example: pivot (50, 20) gives translate(50, 20), scale,
     * translate(-50, -20).
     */
    fun scale(scaleX: Float, scaleY: Float, pivot: Long) {
        val transform = (value as CompositeHost).transform()
        val pivotX = (pivot shr 32).toInt()
        val pivotY = (pivot and 0xffffffffL).toInt()
        transform.translate(Float.fromBits(pivotX), Float.fromBits(pivotY))
        transform.scale(scaleX, scaleY)
        transform.translate(-Float.fromBits(pivotX), -Float.fromBits(pivotY))
    }

    /**
     * Replaces the kind-2 Region's shape with the rectangle.
     */
    fun setRegionBounds(area: IntRect) {
        (value as Region).set(area.left, area.top, area.right, area.bottom)
    }

    /**
     * Returns the kind-20 spec for one component; an index outside the model's size throws.
     */
    override fun get(index: Int): FloatSpec {
        return (value as Array<BoundedFloatSpec>)[index]
    }

}
