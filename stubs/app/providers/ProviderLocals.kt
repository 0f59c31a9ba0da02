// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): the holder whose class load the default touches.
package app.providers

object ProviderLocals {
    @JvmField val local: Any? = null
}
