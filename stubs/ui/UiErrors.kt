// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose ui's throwIllegalStateException.
package ui

object UiErrors {
    @JvmStatic fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
