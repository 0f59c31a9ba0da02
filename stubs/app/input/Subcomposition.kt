// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.input

open class Subcomposition {
    @JvmField var attached: Boolean = false
    open fun scope(): Any? = null
}
