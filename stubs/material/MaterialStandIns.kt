// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose material's color locals and colored node.
package material

import graphics.ColorSource

object ColorLocals {
    @JvmField val override: Any = Any()
}

object ContentLocals {
    @JvmField val colors: Any = Any()
}

class ColorOverride(@JvmField val color: Long)

open class ColoredNode(@JvmField val colorSource: ColorSource)
