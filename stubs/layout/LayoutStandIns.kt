// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose ui's LayoutNode, DepthSortedSet and node helpers.
package layout

open class LayoutNode {
    @JvmField var attached: Boolean = false
    fun isAttached(): Boolean = attached
}

class NodeSet(@JvmField val comparator: Comparator<Any?>) {
    /**
     * The comparator goes unused, so nodes keep insertion order, not Compose's depth order.
     */
    private val set = LinkedHashSet<Any?>()
    fun add(node: LayoutNode): Boolean = set.add(node)
    fun remove(node: LayoutNode): Boolean = set.remove(node)
    override fun toString(): String = set.toString()
}

object Nodes {
    @JvmField val depthOrder: Comparator<Any?> = Comparator { _, _ -> 0 }
    @JvmStatic fun currentValue(node: Any?, local: Any?): Any? = null
}
