// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: materializeModifier and a web content composable.
package app.compose

import app.callbacks.Composer
import app.ui.MessageSnapshot

object ComposableUtils {
    @JvmStatic fun materialize(composer: Composer, modifier: Any?): MessageSnapshot = MessageSnapshot()
    @JvmStatic fun webContent(modifier: Any?, model: Any?, composer: Composer, changed: Int) {}
}
