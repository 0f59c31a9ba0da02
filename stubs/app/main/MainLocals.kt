// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): a composition local's holder.
package app.main

object MainLocals {
    @JvmField val local: Any? = null
}
