// Stand-in for a library's stream sink and event (emit payload, last flag), as app.callbacks.ActionDispatcher kind 6 uses them.
package R3

interface StreamSink {
    fun emit(payload: Any?, last: Boolean)
}

class StreamEvent(@JvmField val payload: Any?)
