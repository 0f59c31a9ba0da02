// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose runtime's composeRuntimeError.
package runtime

object RuntimeErrors {
    @JvmStatic fun fail(message: String): Nothing = throw IllegalStateException(message)
}
