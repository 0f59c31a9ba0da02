// Stand-in for Compose foundation's window-insets consuming modifier node (its insets and the consumed insets found on an ancestor), as app.host.DispatchLambda kind 23 uses it.
package app.layout

import app.node.ModifierNode

class InsetsNode : ModifierNode() {
    @JvmField var insets: Any? = null
    @JvmField var consumed: Any? = null
}
