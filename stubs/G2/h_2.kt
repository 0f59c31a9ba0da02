// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: IntSize.toSize() on packed values (ints in, floats out).
package G2

object h_2 {
    @JvmStatic fun W(intSize: Long): Long {
        val w = (intSize shr 32).toInt().toFloat()
        val h = intSize.toInt().toFloat()
        return (w.toRawBits().toLong() shl 32) or (h.toRawBits().toLong() and 0xffffffffL)
    }
}
