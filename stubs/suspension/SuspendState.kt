// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): kotlin.coroutines.intrinsics' COROUTINE_SUSPENDED marker.
package suspension

object SuspendState {
    @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
