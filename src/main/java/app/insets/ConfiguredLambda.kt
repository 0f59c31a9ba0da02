/*
 * Packs many unrelated one-argument callbacks into a single class: the integer kind picks a
 * branch, which casts both the argument and the captured value to the types that branch expects.
 * The branches cover resetting drag-and-drop targets during a node traversal, copying
 * graphics-layer properties, clipped painting, collecting alignment lines up a coordinator chain,
 * placing inset rulers, and small adapters for equality, string labels and resource lookups. Kind
 * 5 builds a fresh kind-5 instance of itself and uses it to recurse through nested active targets
 * via NodeTraversal. Each kind must be paired with a captured value of the matching type, because
 * a mismatch only fails when the lambda is invoked.
 */
package app.insets

import android.adservices.measurement.MeasurementManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import app.adapters.Adapter
import app.channels.SignalChannel
import app.collections.ItemCollection
import app.collections.ItemList
import app.collections.ItemSet
import app.collections.Resolver
import app.context.ContextHolder
import app.coroutines.Launcher
import app.density.PointerEvent
import app.density.PointerId
import app.diagnostics.Checks
import app.dispatch.Dispatcher
import app.dragdrop.DragTarget
import app.drawing.DrawScope
import app.functions.AbstractCoroutineTask
import app.functions.SessionState
import app.geometry.Measurement
import app.graphics.ColorValues
import app.graphics.GraphicsLayer
import app.graphics.LayerScope
import app.host.AtomicFlag
import app.host.InsetsNode
import app.host.ResourceLoader
import app.host.ViewFactory
import app.host.ViewState
import app.input.Subcomposition
import app.keys.KeyedItem
import app.layers.Painter
import app.math.Rounding
import app.main.MeasurementWrapper
import app.messages.MessageListenerAdapter
import app.modifier.Event
import app.node.DrawContext
import app.node.LayoutNodeState
import app.node.NodeTraversal
import app.node.NodeTree
import app.node.ProviderState
import app.node.TraversalResult
import app.rulers.InsetEdge
import app.rulers.InsetRulers
import app.rulers.InsetState
import app.rulers.LineKey
import app.rulers.RectRulers
import app.callbacks.BranchCoroutine
import app.runtime.CanvasContext
import app.runtime.MutableValue
import app.scaling.Density
import app.scaling.Layout
import app.signals.Signal
import app.signals.SignalSource

/**
 * The kind chosen at construction fixes the branch that every later invoke runs. Captured is cast
 * inside that branch, so a wrong type surfaces as a ClassCastException at call time, not at
 * construction.
 */
class ConfiguredLambda(@JvmField val kind: Int, @JvmField val captured: Any?) :
    AbstractCoroutineTask(1), Function1<Any?, Any?> {

    /**
     * Branches that only act return Unit, the drag branches return a TraversalResult, and the rest
     * return the computed value; only kinds 10 to 12 read thisLabel.
     */
    override fun invoke(arg: Any?): Any? {
        val thisLabel = "(this)"
        return when (kind) {
            0 -> { Bindings.bind(arg as DeviceInfo, (captured as ValueHolder).value); Unit }
            1 -> MeasurementWrapper(MeasurementManager.get(captured as Context))
            2 -> { (captured as ProviderState).handle(arg as PointerEvent); Unit }
            3 -> {
                val m = arg as Measurement
                val v = captured as Subcomposition
                // The coroutine is launched only while the subcomposition is attached; when it is
                // detached the measurement is dropped and nothing starts.
                if (v.attached) Launcher.start(v.scope(), null, BranchCoroutine(v, m, null, 4), 3)
                Unit
            }
            4 -> {
                val r = arg as DragTarget
                val convertedCallback: TraversalResult
                if (r.attached) {
                    // A drag session must begin with no active target, so a leftover one is
                    // reported through Checks.fail before it is cleared.
                    if (r.activeTarget !== null) Checks.fail("DragAndDropTarget self reference must be null at the start of a drag and drop session")
                    r.activeTarget = null
                    val state = captured as SessionState
                    state.value = state.value
                    convertedCallback = TraversalResult.ContinueTraversal
                } else convertedCallback = TraversalResult.SkipSubtreeAndContinueTraversal
                convertedCallback
            }
            5 -> {
                val r = arg as DragTarget
                val convertedCallback: TraversalResult
                if (r.node.attached) {
                    val m = r.activeTarget
                    if (m !== null) {
                        captured as MessageListenerAdapter
                        // A fresh kind-5 lambda with the same captured adapter is applied to the
                        // active target. Only if that returns ContinueTraversal are the target's
                        // children visited with it, so the end-of-session reset spreads through
                        // nested active targets.
                        val configuredLambda = ConfiguredLambda(5, captured)
                        if (configuredLambda(m) === TraversalResult.ContinueTraversal) NodeTraversal.visitChildren(m, configuredLambda)
                    }
                    // Target and request are cleared only after the nested walk above, which still
                    // needs the old active target.
                    r.activeTarget = null
                    r.activeRequest = null
                    convertedCallback = TraversalResult.ContinueTraversal
                } else convertedCallback = TraversalResult.SkipSubtreeAndContinueTraversal
                convertedCallback
            }
            // Passing false for ignoreCase makes the key match case-sensitive.
            6 -> (arg as String).equals((captured as KeyedItem).getKey(), false)
            7 -> {
                val l = arg as LayerScope
                val g = captured as GraphicsLayer
                // Copies each layer property onto the scope. For the fields written directly here,
                // a changed value ORs that field's own bit into mutatedFields, while an equal
                // value leaves both the field and the mask untouched, so only real changes are
                // marked.
                l.updateScaleX(g.scaleX)
                l.updateScaleY(g.scaleY)
                l.updateAlpha(g.alpha)
                val f1 = g.shadowElevation
                if (l.shadowElevation != f1) { l.mutatedFields = l.mutatedFields or 32; l.shadowElevation = f1 }
                val f2 = g.rotationZ
                if (l.rotationZ != f2) { l.mutatedFields = l.mutatedFields or 1024; l.rotationZ = f2 }
                val f3 = g.cameraDistance
                if (l.cameraDistance != f3) { l.mutatedFields = l.mutatedFields or 2048; l.cameraDistance = f3 }
                l.updateTransformOrigin(g.transformOrigin)
                val f4 = g.shape
                if (l.shape != f4) { l.mutatedFields = l.mutatedFields or 8192; l.shape = f4 }
                val f5 = g.clip
                if (l.clip != f5) { l.mutatedFields = l.mutatedFields or 16384; l.clip = f5 }
                val l1 = g.ambientShadowColor
                // Colors are compared with ColorValues.same rather than != so the check follows
                // that helper's notion of equality.
                if (!ColorValues.same(l.ambientShadowColor, l1)) { l.mutatedFields = l.mutatedFields or 64; l.ambientShadowColor = l1 }
                val l2 = g.spotShadowColor
                if (!ColorValues.same(l.spotShadowColor, l2)) { l.mutatedFields = l.mutatedFields or 128; l.spotShadowColor = l2 }
                val i = g.compositingStrategy
                if (l.compositingStrategy != i) { l.mutatedFields = l.mutatedFields or 524288; l.compositingStrategy = i }
                Unit
            }
            8 -> {
                val d = arg as DrawScope
                val p = captured as Painter
                val l = p.clipPath
                // The clip is applied only when clipping is on, a clip path is flagged and the
                // path is non-null; otherwise the painter draws unclipped.
                if (p.clip && p.hasClipPath && l != null) {
                    val g = d.drawContext()
                    val p1 = g.size()
                    // Save and the restore in finally bracket the clip so it never outlives this
                    // draw, even if draw throws, and the size read beforehand is put back as well.
                    g.canvas().save()
                    try {
                        ((g.holder as ContextHolder).context as CanvasContext).canvas().clip(l)
                        p.draw(d)
                    } finally {
                        g.canvas().restore()
                        g.setSize(p1)
                    }
                } else p.draw(d)
                Unit
            }
            9 -> {
                val s = arg as Signal
                val c = captured as SignalSource
                // The source is updated before the optional listener runs, so the listener sees
                // the new state.
                c.update(s)
                c.listener?.invoke(s)
                Unit
            }
            // Returns the label when the element is the collection itself, instead of calling that
            // collection's toString; any other element uses its own toString.
            10 -> if (arg === (captured as ItemList)) thisLabel else arg.toString()
            11 -> if (arg === (captured as ItemSet)) thisLabel else arg.toString()
            12 -> if (arg === (captured as ItemCollection)) thisLabel else arg.toString()
            13 -> arg == captured
            14 -> {
                val n = arg as LayoutNodeState
                val o = captured as NodeTree
                // Nodes whose place order is Int.MAX_VALUE contribute no lines.
                if (n.placeOrder() != Int.MAX_VALUE) {
                    // Dirty lines are refreshed first so the values copied below are current.
                    if (n.lines().dirty) n.refreshLines()
                    for (entry in n.lines().lineValues.entries) NodeTree.addLine(o, entry.key as LineKey, (entry.value as Number).toInt(), n.coordinator())
                    // Walks from the node's wrapped coordinator up to, but not including, the
                    // owner's coordinator, adding each coordinator's lines on the way. The !!
                    // throws if the chain ends before it reaches the owner.
                    var g = n.coordinator().wrapped!!
                    while (g != (o.owner as LayoutNodeState).coordinator()) {
                        for (key in o.linesOf(g).keys) NodeTree.addLine(o, key as LineKey, o.lineValue(g, key), g)
                        g = g.wrapped!!
                    }
                }
                Unit
            }
            // Always reports the event as handled after dispatching it.
            15 -> { (captured as Dispatcher).dispatch(arg as Event); true }
            16 -> (arg as Layout).combine((captured as Density).value)
            17 -> {
                val l = arg as DrawContext
                val d = (captured as InsetsNode).view
                // All ruler work is skipped while the insets listener has no pending changes.
                if (d.getInsetsListener().changes.count() > 0) {
                    InsetRulers.table
                    l.active = true
                    val owner = l.owner
                    val g = owner.coordinates()
                    // Position and size are taken from the window coordinates only when the stored
                    // position matches this constant.
                    if (PointerId.matches(l.position, 9223372034707292159L)) {
                        l.position = Rounding.round(g.toWindow(0L))
                        l.size = g.size()
                    }
                    owner.layoutNode().rulerState.refresh()
                    val size = g.size()
                    val map = d.getInsetsListener().insetsByType
                    // The packed size keeps one dimension in the high 32 bits and the other in the
                    // low 32. For example, (1080 shl 32) or 2400 gives right 1080 and bottom 2400.
                    val right = (size shr 32).toInt()
                    val bottom = (size and 0xffffffffL).toInt()
                    for (side in InsetRulers.types) {
                        val holder = map.get(side)!! as InsetState
                        val edge = side as InsetEdge
                        InsetRulers.place(l, edge.rulers, holder.insets, right, bottom)
                        // While an inset type is animating, its source and target rulers are
                        // placed as well, after the current rulers and before the maximum ones.
                        if (holder.animating.value as Boolean) {
                            InsetRulers.place(l, holder.sourceRulers, holder.sourceInsets, right, bottom)
                            InsetRulers.place(l, holder.targetRulers, holder.targetInsets, right, bottom)
                        }
                        InsetRulers.place(l, edge.maxRulers, holder.maxInsets, right, bottom)
                    }
                    val z = d.getInsetsListener().rectStates
                    if (z.hasItems()) {
                        val d2 = d.getInsetsListener().rectRulers
                        val t = z.content
                        val r1 = z.size
                        // Rect states and rect rulers are paired by index, so each state's four
                        // edges go to the ruler set at the same position.
                        for (i in 0..<r1) {
                            val rectState = t[i] as MutableValue
                            val edge = d2.get(i) as RectRulers
                            val rect = rectState.value as Rect
                            l.provide(edge.left(), rect.left)
                            l.provide(edge.top(), rect.top)
                            l.provide(edge.right(), rect.right)
                            l.provide(edge.bottom(), rect.bottom)
                        }
                    }
                }
                Unit
            }
            18 -> (captured as Resolver).resolve((arg as ErrorReporter).id)
            19 -> ResourceLoader.load(arg as ErrorReporter, captured as Resources)
            20 -> Adapter(5, captured as ViewFactory)
            // compareAndSet lets only the call that flips the flag from false to true offer to the
            // channel; calls that find it already set do nothing.
            21 -> { if (AtomicFlag.started.compareAndSet(false, true)) (captured as SignalChannel).offer(Unit); Unit }
            else -> { arg as DrawScope; (captured as ViewState).paintLayer(arg) }
        }
    }

    /**
     * Passes the canvas and the draw context's layer, cast to Painter, to the onDraw callback;
     * with no callback nothing is drawn.
     */
    private fun ViewState.paintLayer(d: DrawScope) {
        val c = d.drawContext()
        val p = c.canvas()
        val p1 = this.onDraw
        if (p1 !== null) p1(p, d.drawContext().layer as Painter)
    }

    /**
     * Creates the kind-4 drag-session-start variant, with the session state as the captured value.
     */
    constructor(adapter: MessageListenerAdapter, target: DragTarget, state: SessionState) : this(4, state)
}
