// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): WindowInsetsAnimationCompat.BoundsCompat (lower and upper insets).
package app.callbacks

class BoundsPair(@JvmField val kind: Int, @JvmField val lower: Any?, @JvmField val upper: Any?)
