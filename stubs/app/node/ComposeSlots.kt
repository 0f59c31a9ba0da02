// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: the layout node factory and its setters (ComposeUiNode.Constructor, SetMeasurePolicy, SetResolvedCompositionLocals, SetCompositeKeyHash, ApplyOnDeactivatedNodeAssertion, SetModifier).
package app.node

class NodeFactory

object ComposeSlots {
    @JvmField val factory = NodeFactory()
    @JvmField val setPolicy: Any = Any()
    @JvmField val setLocals: Any = Any()
    @JvmField val setKeyHash: Any = Any()
    @JvmField val initNode: Any = Any()
    @JvmField val setModifier: Any = Any()
}
