// Stand-in for Compose ui/runtime internals (drag-and-drop, graphics layer, alignment lines, inset rulers, signals) and the AdServices measurement wrapper, as app.insets.ConfiguredLambda uses them.
package app.rulers

import app.node.DrawContext

open class LineKey

class InsetEdge(@JvmField val rulers: Any?, @JvmField val maxRulers: Any?)

class InsetState {
    @JvmField var insets: Any? = null
    @JvmField var animating: app.runtime.MutableValue = app.runtime.MutableValue(false)
    @JvmField var sourceRulers: Any? = null
    @JvmField var sourceInsets: Any? = null
    @JvmField var targetRulers: Any? = null
    @JvmField var targetInsets: Any? = null
    @JvmField var maxInsets: Any? = null
}

class RectRulers {
    fun left(): Any? = null
    fun top(): Any? = null
    fun right(): Any? = null
    fun bottom(): Any? = null
}

object InsetRulers {
    @JvmField val table: Map<Any?, Any?> = emptyMap()
    @JvmField val types: List<Any?> = emptyList()
    @JvmStatic fun place(scope: DrawContext, rulers: Any?, insets: Any?, right: Int, bottom: Int) {}
}
