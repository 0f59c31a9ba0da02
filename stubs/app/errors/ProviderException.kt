// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): the error thrown after composeRuntimeError (kotlin's KotlinNothingValueException).
package app.errors

class ProviderException(val code: Int) : RuntimeException()
