// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: verticalScroll(rememberScrollState()) and Image.
package app.drawing

import app.callbacks.Composer
import app.paint.ComposeActionScope
import app.ui.MessageSnapshot

object DrawingHelpers {
    @JvmStatic fun rememberScroll(modifier: Any?, state: Any?, behavior: Any?): MessageSnapshot = MessageSnapshot()
    @JvmStatic fun image(painter: ComposeActionScope, description: String?, modifier: Any?, alignment: Any?, scale: Any?, alpha: Float, composer: Composer, changed: Int, defaults: Int) {}
}
