// Stand-in for a Kotlin float range (0..end) as Compose's ProgressBarRangeInfo takes it.
package app.ranges

class FloatBound(@JvmField val endInclusive: Float)
