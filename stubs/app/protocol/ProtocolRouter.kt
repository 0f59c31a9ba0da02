// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): a composition local's holder and its current default.
package app.protocol

object ProtocolRouter {
    @JvmField val instance: Any? = null
    @JvmField val current: Any? = null
}
