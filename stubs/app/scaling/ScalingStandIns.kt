// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.scaling

class Density(@JvmField val value: Float = 1f)

open class Layout {
    open fun combine(density: Float): Any? = null
}
