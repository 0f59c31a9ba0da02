// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.runtime

import app.drawing.DrawCanvas

class MutableValue(@JvmField var value: Any? = null)

open class CanvasContext {
    private val c = DrawCanvas()
    fun canvas(): DrawCanvas = c
}
