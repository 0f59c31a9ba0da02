/*
 * Runs one of several small actions chosen by the integer kind, with target and argument cast to
 * the types that kind expects. Most kinds write into a shared Ref, call one method and return
 * Unit. Kinds 6 and 7 return what their event handler returns, and any kind above 7 returns a rect
 * or null. A target or argument that does not match its kind fails the cast when invoke runs.
 */
package app.input

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.lifecycle.LifecycleRegistry
import app.lifecycle.ScreenLifecycleObserver
import b0.H_2
import kotlin.jvm.internal.Ref
import s0.J_2
import u0.E_2
import u0.g0_2
import u0.w0
import u0.y0

internal class ActionLambda(
    private val kind: Int,
    private val target: Any?,
    private val argument: Any?,
) : kotlin.jvm.functions.Function0<Any?> {
    /**
     * Fixes kind 4 and swaps the order, so the ref becomes target and the node becomes argument.
     */
    constructor(layoutNode: E_2, ref: Ref.ObjectRef<Any?>) : this(4, ref, layoutNode)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        when (kind) {
            // The caller reads the result of u0.k_2.h for the node from the shared ref after
            // invoke returns.
            0 -> {
                val ref = target as Ref.ObjectRef<Any?>
                val node = argument as ObservedNode
                ref.element = u0.k_2.h(node, J_2.a)
                Unit
            }

            // Detaches the screen observer, so parent lifecycle events stop reaching that
            // registry.
            1 -> {
                val registry = target as LifecycleRegistry
                val observer = argument as ScreenLifecycleObserver
                registry.removeObserver(observer)
                Unit
            }

            2 -> {
                val ref = target as Ref.ObjectRef<Any?>
                val source = argument as Z.w_2
                ref.element = source.s0()
                Unit
            }

            3 -> {
                val receiver = target as o0.b_2
                val node = argument as U.k_2
                receiver.d(node)
                Unit
            }

            4 -> {
                val nodes = (argument as E_2).Q
                val ref = target as Ref.ObjectRef<Any?>
                // Visits every node of the chain flagged with bit 8, expanding delegating nodes on the way.
                if (((nodes.g as U.k_2).p_3 and 8) != 0) {
                    var node: U.k_2? = nodes.f as y0
                    while (node != null) {
                        if ((node.i and 8) != 0) {
                            var current: U.k_2? = node
                            var stack: E.e<U.k_2>? = null
                            while (current != null) {
                                if (current is w0) {
                                    // When R() is true, a fresh B0.j_2 with p set replaces
                                    // ref.element, and later w0 nodes in the walk get that same
                                    // object until another R() replaces it.
                                    if (current.R()) {
                                        val config = B0.j_2()
                                        ref.element = config
                                        config.p = true
                                    }
                                    if (current.S()) (ref.element as B0.j_2).i = true
                                    current.x(ref.element as B0.w_2?)
                                } else if ((current.i and 8) != 0 && current is u0.j_2) {
                                    var count = 0
                                    var child: U.k_2? = current.B
                                    while (child != null) {
                                        if ((child.i and 8) != 0) {
                                            count++
                                            if (count == 1) {
                                                current = child
                                            } else {
                                                if (stack == null) stack = E.e(arrayOfNulls<U.k_2>(16))
                                                if (current != null) {
                                                    stack.b(current)
                                                    current = null
                                                }
                                                stack.b(child)
                                            }
                                        }
                                        child = child.r_3
                                    }
                                    // With exactly one flagged child, that child is handled next
                                    // without popping. Otherwise u0.k_2.e(stack) supplies the next
                                    // node, and the inner loop ends when it yields null.
                                    if (count == 1) continue
                                }
                                current = u0.k_2.e(stack)
                            }
                        }
                        // The outer loop follows q links until null, starting over with a new
                        // stack for each flagged node.
                        node = node.q
                    }
                }
                Unit
            }

            5 -> {
                val block = target as Function1<H_2, Unit>
                val scope = g0_2.X
                block.invoke(scope)
                val coordinator = argument as g0_2
                val shapeChanged = coordinator.O != scope.w
                val clipChanged = coordinator.P != scope.x
                // z.C() runs only when x changed, or when x is true and w changed. For example, a
                // new w with x false is stored, but C() is not called.
                if (shapeChanged || clipChanged) {
                    coordinator.O = scope.w
                    coordinator.P = scope.x
                    // Only invalidates once the first pass has run.
                    if (coordinator.Q && (clipChanged || (scope.x && shapeChanged))) {
                        coordinator.z.C()
                    }
                }
                // Q is set even when nothing changed, so a change on any later call can trigger
                // C().
                coordinator.Q = true
                // C is recomputed from w, y, A and z on every call, whether or not anything
                // changed.
                scope.C = scope.w.a(scope.y, scope.A, scope.z)
                Unit
            }

            6 -> {
                val handler = target as v0.s_2
                val event = argument as KeyEvent
                v0.s_2.f(handler, event)
            }

            7 -> {
                val handler = target as v0.s_2
                val event = argument as MotionEvent
                // The event comes first here, while kind 6 passes the handler first.
                v0.s_2.e(event, handler)
            }

            else -> {
                // A null provider or a null rect falls back to the coordinator. If its H0().z_3 is
                // false, the result is null.
                val provider = target as Function0<*>?
                val rect = provider?.invoke() as a0.c_2?
                if (rect != null) {
                    rect
                } else {
                    val coordinator = argument as g0_2
                    val attached = if (!coordinator.H0().z_3) null else coordinator
                    if (attached != null) h5.b_2.d(0L, G2.h_2.W(attached.i)) else null
                }
            }
        }
}
