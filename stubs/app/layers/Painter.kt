// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.layers

import app.drawing.DrawScope

open class Painter {
    @JvmField var clipPath: Any? = null
    @JvmField var clip: Boolean = false
    @JvmField var hasClipPath: Boolean = false
    open fun draw(scope: DrawScope) {}
}
