// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): a default clock/timer passed to the canvas host.
package timing

class DefaultTimer {
    fun now(): Long = System.currentTimeMillis()
}
