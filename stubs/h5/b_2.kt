// Stand-in for Compose ui internals under obfuscated names, as app.input.ActionLambda uses them: Rect(offset, size) factory.
package h5

object b_2 {
    @JvmStatic fun d(offset: Long, size: Long): a0.c_2 = a0.c_2(offset, size)
}
