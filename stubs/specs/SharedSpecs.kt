// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose animation-core's single shared FloatAnimationSpec for every dimension.
package specs

import animation.BoundedFloatSpec
import animation.FloatSpec
import animation.FloatSpecs

class SharedSpecs(@JvmField val value: Float) : FloatSpecs {
    private val spec = BoundedFloatSpec(value, value)
    override fun get(index: Int): FloatSpec = spec
}
