// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): Compose's Offset.round() on a packed Offset (float x high, float y low) giving a packed IntOffset.
package app.math

import kotlin.math.roundToInt

object MathUtils {
    @JvmStatic
    fun roundOffset(packed: Long): Long {
        val x = java.lang.Float.intBitsToFloat((packed shr 32).toInt()).roundToInt()
        val y = java.lang.Float.intBitsToFloat(packed.toInt()).roundToInt()
        return (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)
    }
}
