// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: AndroidView(factory, modifier, update).
package app.input

import app.callbacks.Composer

/**
 * Composes nothing here and never calls factory or update, unlike Compose's AndroidView, which
 * creates and shows the view.
 */
object EmbeddedViews {
    @JvmStatic fun show(factory: Function1<*, *>, modifier: Any?, update: Function1<*, *>, onRelease: Any?, composer: Composer, changed: Int, defaults: Int) {}
}
