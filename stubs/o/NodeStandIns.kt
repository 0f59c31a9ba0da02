// Stand-in for Compose ui/foundation node internals, as app.callbacks.ActionDispatcher kinds 14 and 15 use them: a node holding its computed outline (j_2: B shape, G result) and a node (r_2).
package o

import androidx.compose.ui.unit.LayoutDirection

interface ShapeSource {
    fun a(size: Long, direction: LayoutDirection, density: Any?): Any?
}

class j_2(@JvmField val B: ShapeSource) {
    @JvmField var G: Any? = null
}

class r_2
