// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): Compose's AndroidViewHolder (EmbeddedViewHolder) and its insets helper.
package app.input

import android.content.Context
import android.view.ViewGroup
import app.geometry.EdgeValues
import app.insets.WindowInsetsBuilder
import app.node.LayoutNode

abstract class EmbeddedViewHolder(context: Context) : ViewGroup(context) {
    @JvmField val layoutNode = LayoutNode()
    open fun adjustInsets(insets: WindowInsetsBuilder): WindowInsetsBuilder = insets
}

object InsetsHelper {
    @JvmStatic
    fun inset(insets: EdgeValues, left: Int, top: Int, right: Int, bottom: Int): EdgeValues =
        WindowInsetsBuilder.insetBounds(insets, left, top, right, bottom)
}
