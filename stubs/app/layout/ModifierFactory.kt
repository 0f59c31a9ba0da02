// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: a layout's measure policy and the content scale modes.
package app.layout

class ModifierFactory

object ScaleModes {
    @JvmField val standard: Any = Any()
}
