// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: the Composer with its group/node/slot calls, the empty slot marker, the composition-local map and the node updater.
package app.callbacks

import app.node.NodeFactory

class EmptyMarker

class CompositionContext

open class Composer {
    @JvmField var compoundKeyHash: Long = 0L
    @JvmField var inserting: Boolean = false
    private var slot: Any? = ComposerDefaults.EMPTY

    open fun getSkipping(): Boolean = false
    open fun skipToGroupEnd() {}
    open fun currentLocals(): CompositionContext = CompositionContext()
    open fun startReusableNode() {}
    open fun createNode(factory: NodeFactory) {}
    open fun useNode() {}
    open fun startReplaceGroup(key: Int) {}
    /**
     * Always true here; Compose's Composer reports change only for differing values.
     */
    open fun changed(value: Any?): Boolean = true
    open fun rememberedValue(): Any? = slot
    open fun updateRememberedValue(value: Any?) { slot = value }
    open fun end(isNode: Boolean) {}
}

object ComposerDefaults {
    @JvmField val EMPTY = EmptyMarker()
}

object ComposeHelpers {
    @JvmStatic fun setNodeValue(composer: Composer, value: Any?, setter: Any?) {}
    @JvmStatic fun applyNodeUpdate(composer: Composer, block: Any?) {}
}
