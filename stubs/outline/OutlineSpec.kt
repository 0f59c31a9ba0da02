// Stand-in for Compose foundation's border/outline spec (default drawing flag, start and end), as app.callbacks.ActionLambda kind 16 uses it.
package outline

class OutlineSpec(@JvmField val usesDefault: Boolean, @JvmField val start: Float, @JvmField val end: Float)
