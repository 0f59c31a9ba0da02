// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): the back-handler composition local's holder.
package app.backhandler

object BackHandlerHolder {
    @JvmField val local: Any? = null
}
