// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.density

class PointerEvent

object PointerId {
    @JvmStatic fun matches(a: Long, b: Long): Boolean = a == b
}
