// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): WindowInsetsAnimationCompat.Callback under another name.
package androidx.datastore.preferences.protobuf

import app.callbacks.BoundsPair
import app.insets.InsetsAnimation
import app.insets.WindowInsetsBuilder

abstract class SimpleListener(@JvmField val dispatchMode: Int) {
    open fun apply(insets: WindowInsetsBuilder, runningAnimations: List<*>): WindowInsetsBuilder = insets
    open fun dispatch(animation: InsetsAnimation, bounds: BoundsPair): BoundsPair = bounds
}
