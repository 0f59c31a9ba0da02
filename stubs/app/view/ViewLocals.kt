// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): a composition local's holder.
package app.view

object ViewLocals {
    @JvmField val local: Any? = null
}
