// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.node

import app.density.PointerEvent

enum class TraversalResult { ContinueTraversal, SkipSubtreeAndContinueTraversal, CancelTraversal }

object NodeTraversal {
    /**
     * Never calls block here; Compose calls it for each child node.
     */
    @JvmStatic fun visitChildren(node: Any, block: (Any?) -> Any?) {}
}

open class ProviderState {
    open fun handle(event: PointerEvent) {}
}

class LineCoordinator(@JvmField val wrapped: LineCoordinator? = null)

class AlignmentLines {
    @JvmField var dirty: Boolean = false
    @JvmField val lineValues = HashMap<Any?, Any?>()
}

open class LayoutNodeState(private val outer: LineCoordinator = LineCoordinator()) {
    private val lines = AlignmentLines()
    open fun placeOrder(): Int = Int.MAX_VALUE
    fun lines(): AlignmentLines = lines
    open fun refreshLines() { lines.dirty = false }
    fun coordinator(): LineCoordinator = outer
}

open class NodeTree(@JvmField val owner: Any?) {
    open fun linesOf(coordinator: LineCoordinator): Map<Any?, Int> = emptyMap()
    open fun lineValue(coordinator: LineCoordinator, key: Any?): Int = 0

    companion object {
        @JvmStatic fun addLine(tree: NodeTree, key: app.rulers.LineKey, value: Int, coordinator: LineCoordinator) {}
    }
}

class RulerState {
    fun refresh() {}
}

class OwnerLayoutNode {
    @JvmField val rulerState = RulerState()
}

open class OwnerCoordinates {
    open fun toWindow(offset: Long): Long = offset
    open fun size(): Long = 0L
}

open class DrawOwner {
    private val coords = OwnerCoordinates()
    private val node = OwnerLayoutNode()
    fun coordinates(): OwnerCoordinates = coords
    fun layoutNode(): OwnerLayoutNode = node
}

/** Ruler placement scope of a node. */
open class DrawContext(@JvmField val owner: DrawOwner = DrawOwner()) {
    @JvmField var active: Boolean = false
    @JvmField var position: Long = 9223372034707292159L
    @JvmField var size: Long = 0L
    open fun provide(ruler: Any?, value: Int) {}
}
