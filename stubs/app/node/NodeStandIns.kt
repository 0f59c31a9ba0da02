// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): Compose's LayoutNode, NodeChain and NodeCoordinator (window offset, measured size).
package app.node

class LayoutNode {
    @JvmField var isAttached: Boolean = false
    @JvmField val nodes = NodeChain()
}

class NodeChain {
    @JvmField var outer: Any? = null
}

open class NodeCoordinator(@JvmField val rootNode: LayoutNode) {
    /** Packed width (high 32 bits) and height (low 32 bits). */
    @JvmField var measuredSize: Long = 0L
    open val size: Long get() = measuredSize
    /**
     * Always null here; in Compose only the root coordinator has no parent.
     */
    open val parent: NodeCoordinator? get() = null
    /** Packed Offset local to this node, converted to window coordinates. */
    open fun toWindowOffset(offset: Long): Long = offset
}
