// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose animation-core's AnimationVector, FloatAnimationSpec(s) and VectorizedAnimationSpec.
package animation

open class AnimVector(private val values: FloatArray = FloatArray(0)) {
    fun size(): Int = values.size
    fun component(index: Int): Float = values[index]
}

interface FloatSpec

class BoundedFloatSpec(@JvmField val bound: Float, @JvmField val value: Float) : FloatSpec

interface FloatSpecs {
    fun get(index: Int): FloatSpec
}

interface VectorSpec {
    fun isInfinite(): Boolean
    fun valueAt(playTime: Long, initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector
    fun velocityAt(playTime: Long, initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector
    fun durationNanos(initial: AnimVector, target: AnimVector, velocity: AnimVector): Long
    fun endVelocity(initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector
}

object AnimationDefaults {
    @JvmField val marker: Any = Any()
}
