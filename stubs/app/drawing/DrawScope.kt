// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.drawing

open class DrawCanvas {
    open fun save() {}
    open fun restore() {}
    open fun clip(path: Any?) {}
}

class DrawingContext(@JvmField var holder: Any? = null, @JvmField var layer: Any? = null) {
    private var currentSize: Long = 0L
    private val currentCanvas = DrawCanvas()
    fun size(): Long = currentSize
    fun setSize(size: Long) { currentSize = size }
    fun canvas(): DrawCanvas = currentCanvas
}

open class DrawScope {
    private val context = DrawingContext()
    open fun drawContext(): DrawingContext = context
}
