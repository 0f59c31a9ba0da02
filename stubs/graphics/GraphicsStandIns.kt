// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose graphics/material internals (color producer and checks).
package graphics

object Checks {
    @JvmStatic fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

interface ColorSource {
    fun resolveColor(): Long
}

class ColorSet(@JvmField val color: Long)
