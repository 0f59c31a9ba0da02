// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: ReusableGraphicsLayerScope (shape w, clip x, size y, layout direction A, density z, outline C) and Shape.
package b0

/**
 * Gives null here; Compose's Shape.createOutline always returns an Outline.
 */
open class ShapeRef {
    /** createOutline(size, layoutDirection, density). */
    open fun a(size: Any?, layoutDirection: Any?, density: Any?): Any? = null
}

class H_2 {
    @JvmField var w: ShapeRef = ShapeRef()
    @JvmField var x: Boolean = false
    @JvmField var y: Any? = null
    @JvmField var A: Any? = null
    @JvmField var z: Any? = null
    @JvmField var C: Any? = null
}
