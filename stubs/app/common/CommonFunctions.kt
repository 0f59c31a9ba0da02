// Stand-in for Compose runtime/ui/foundation/material internals in their compiled form, as app.route.ComposeContentRenderer's composable bodies use them: Scaffold's content and painterResource.
package app.common

import app.callbacks.Composer
import app.paint.ComposeActionScope
import app.scaffold.ScaffoldState

object CommonFunctions {
    @JvmStatic fun scaffoldContent(state: ScaffoldState, a: Any?, b: Any?, c: Any?, d: Any?, composer: Composer, changed: Int) {}
    @JvmStatic fun painterResource(id: Int, composer: Composer): ComposeActionScope = ComposeActionScope()
}
