// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: the scroll state and behaviour defaults.
package app.graphics

object ScrollDefaults {
    @JvmField val standard: Any = Any()
}

object ScrollBehaviors {
    @JvmField val standard: Any = Any()
}
