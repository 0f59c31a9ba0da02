// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): androidx.core.graphics.Insets.
package app.geometry

class EdgeValues(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int) {
    companion object {
        /**
         * Always a new instance; Insets.of returns Insets.NONE for zeros.
         */
        @JvmStatic fun of(left: Int, top: Int, right: Int, bottom: Int) = EdgeValues(left, top, right, bottom)
    }
}
