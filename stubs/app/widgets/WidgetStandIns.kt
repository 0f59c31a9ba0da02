// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: Alignment, the fill alignment and the layout measure policy factory.
package app.widgets

import app.layout.ModifierFactory
import app.ui.TextStyle

class Alignment

object Alignments {
    @JvmField val fill = Alignment()
}

object ModifierRenderer {
    @JvmStatic fun createPolicy(style: TextStyle, propagateMinConstraints: Boolean): ModifierFactory = ModifierFactory()
}
