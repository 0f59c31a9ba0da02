// Stand-in for Compose ui's draw-scope internals (a draw target resolving sizes and drawing a span from a source), as app.callbacks.ActionLambda kind 16 uses them.
package drawing

class DrawSource

open class DrawTarget {
    fun resolve(value: Float): Float = value
    fun drawSpan(source: DrawSource, start: Float, end: Float, extra: Float) {}

    companion object {
        @JvmStatic fun drawSpanDefault(target: DrawTarget, source: DrawSource, start: Float, end: Float) {}
    }
}
