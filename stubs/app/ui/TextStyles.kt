// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: the theme's text styles.
package app.ui

object TextStyles {
    @JvmField val primary = TextStyle()
    @JvmField val secondary = TextStyle()
}
