// Stand-in for androidx.core / Compose ui internals behind Compose's view-interop insets handling (here app.input.InsetsPaddingApplier): Compose's findRootCoordinates.
package app.layout

import app.node.NodeCoordinator

object LayoutUtils {
    @JvmStatic
    fun findRoot(coordinator: NodeCoordinator): NodeCoordinator {
        var current = coordinator
        while (true) current = current.parent ?: return current
    }
}
