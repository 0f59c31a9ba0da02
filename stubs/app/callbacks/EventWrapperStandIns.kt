// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): a canvas draw-scope host with its transform, a flow source and a component base.
package app.callbacks

import android.content.Context
import app.deviceauth.Setting
import timing.DefaultTimer

open class ComponentBase(@JvmField val owner: Any? = null)

class DrawTransform {
    fun translate(x: Float, y: Float) {}
    fun scale(x: Float, y: Float) {}
}

class CompositeHost(@JvmField val context: Context, @JvmField val timer: DefaultTimer, @JvmField val setting: Setting, @JvmField val flags: Int) {
    private val transform = DrawTransform()
    private var size: Long = 0L
    fun transform(): DrawTransform = transform
    fun size(): Long = size
    fun updateSize(packed: Long) { size = packed }
}

interface StreamSource {
    fun collect(collector: Any?, continuation: coroutine.ResumeHandle): Any?
}
