// Stand-in for a Compose ui/foundation layout composable (compiled form: modifier, style and content chain, then composer and changed flags) and its argument types, as app.route.ComposeActionLambda's default kind calls it.
package app.widgets

import androidx.compose.runtime.Composer
import app.modifier.ModifierChain
import app.ui.MessageSnapshot
import app.ui.TextStyle

object LayoutRenderer {
    /** Lays out nothing here. */
    @JvmStatic
    fun render(modifier: MessageSnapshot?, style: TextStyle?, chain: ModifierChain?, composer: Composer, changed: Int) {}

    /** padding(horizontal, vertical) on a modifier. */
    @JvmStatic
    fun box(modifier: MessageSnapshot, horizontal: Int, vertical: Int): MessageSnapshot = modifier
}
