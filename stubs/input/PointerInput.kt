// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose ui's PointerInputEvent (raw pointer changes).
package input

class PointerInput(@JvmField val changes: Any?)
