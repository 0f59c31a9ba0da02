// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.graphics

object ColorValues {
    @JvmStatic fun same(a: Long, b: Long): Boolean = a == b
}

open class GraphicsLayer {
    @JvmField var scaleX = 1f
    @JvmField var scaleY = 1f
    @JvmField var alpha = 1f
    @JvmField var shadowElevation = 0f
    @JvmField var rotationZ = 0f
    @JvmField var cameraDistance = 8f
    /**
     * 0L packs origin 0,0; Compose's default is TransformOrigin.Center.
     */
    @JvmField var transformOrigin = 0L
    @JvmField var shape: Any? = null
    @JvmField var clip = false
    @JvmField var ambientShadowColor = 0L
    @JvmField var spotShadowColor = 0L
    @JvmField var compositingStrategy = 0
}

open class LayerScope : GraphicsLayer() {
    @JvmField var mutatedFields = 0
    fun updateScaleX(v: Float) { scaleX = v }
    fun updateScaleY(v: Float) { scaleY = v }
    fun updateAlpha(v: Float) { alpha = v }
    fun updateTransformOrigin(v: Long) { transformOrigin = v }
}
