// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): composition locals' holders.
package app.platform

object PlatformLocals {
    @JvmField val local: Any? = null
}

object WindowLocals {
    @JvmField val local: Any? = null
}
