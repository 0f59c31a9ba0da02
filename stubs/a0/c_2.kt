// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: geometry Rect (packed offset and size).
package a0

class c_2(@JvmField val offset: Long = 0L, @JvmField val size: Long = 0L)
