// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): WindowInsetsAnimationCompat (InsetsAnimation) and WindowInsetsCompat with its impl and insetInsets (WindowInsetsBuilder).
package app.insets

import app.geometry.EdgeValues

open class InsetsAnimation

class WindowInsetsBuilder(@JvmField val insets: EdgeValues) {
    @JvmField val impl = Impl(this)

    class Impl(private val owner: WindowInsetsBuilder) {
        fun inset(left: Int, top: Int, right: Int, bottom: Int): WindowInsetsBuilder =
            WindowInsetsBuilder(insetBounds(owner.insets, left, top, right, bottom))
    }

    companion object {
        @JvmStatic
        fun insetBounds(insets: EdgeValues, left: Int, top: Int, right: Int, bottom: Int): EdgeValues =
            EdgeValues.of(
                maxOf(0, insets.left - left),
                maxOf(0, insets.top - top),
                maxOf(0, insets.right - right),
                maxOf(0, insets.bottom - bottom),
            )
    }
}
