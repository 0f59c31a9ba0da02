// Stand-in for Compose ui semantics internals (the receiver, the progress range key and ProgressBarRangeInfo), as app.host.DispatchLambda's last kind sets them.
package app.semantics

import app.ranges.FloatBound

class RangeInfo(@JvmField val current: Float, @JvmField val range: FloatBound)

class SemanticsKey<T>(@JvmField val name: String)

object SemanticsKeys {
    @JvmField val rangeInfo = SemanticsKey<RangeInfo>("ProgressBarRangeInfo")
}

class SemanticsReceiver {
    private val values = HashMap<SemanticsKey<*>, Any?>()
    fun <T> set(key: SemanticsKey<T>, value: T) { values[key] = value }
}
