// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): Compose runtime's composeRuntimeError.
package app.runtime

object RuntimeErrors {
    /**
     * Throws a plain IllegalStateException here; Compose throws ComposeRuntimeError with more text
     * around the message.
     */
    @JvmStatic fun fail(message: String): Nothing = throw IllegalStateException(message)
}
