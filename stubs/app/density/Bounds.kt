// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): a Compose IntRect-like bounds (left/top/right/bottom).
package app.density

class Bounds(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int)
