// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: LayoutNode (E_2, node chain Q), NodeCoordinator (g0_2), semantics/delegating/tail nodes (w0, j_2, y0) and node helpers (k_2).
package u0

open class y0 : U.k_2()

open class j_2 : U.k_2() {
    @JvmField var B: U.k_2? = null
}

interface w0 {
    fun R(): Boolean
    fun S(): Boolean
    fun x(config: B0.w_2?)
}

class E_2 {
    class Chain {
        @JvmField var g: Any? = null
        @JvmField var f: Any? = null
    }

    @JvmField val Q = Chain()
}

open class g0_2 {
    class Layer {
        fun C() {}
    }

    class Node(@JvmField var z_3: Boolean = false)

    @JvmField var O: Any? = null
    @JvmField var P: Boolean = false
    @JvmField var Q: Boolean = false
    @JvmField var z: Layer = Layer()
    @JvmField var i: Long = 0L
    @JvmField var node: Node = Node()

    open fun H0(): Node = node

    companion object {
        @JvmField val X = b0.H_2()
    }
}

object k_2 {
    /** Reads a composition local from a node; no composition here. */
    @JvmStatic fun h(node: Any, local: Any?): Any? = null

    /** Pops the last node off the stack, or null when there is none. */
    @JvmStatic fun e(stack: E.e<U.k_2>?): U.k_2? {
        if (stack == null || stack.size == 0) return null
        val last = stack.content[--stack.size]
        stack.content[stack.size] = null
        return last
    }
}
