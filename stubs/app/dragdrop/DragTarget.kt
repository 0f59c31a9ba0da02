// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.dragdrop

class DragNode(@JvmField var attached: Boolean = false)

class DragTarget {
    @JvmField var attached: Boolean = false
    @JvmField var activeTarget: Any? = null
    @JvmField var activeRequest: Any? = null
    @JvmField val node = DragNode()
}
