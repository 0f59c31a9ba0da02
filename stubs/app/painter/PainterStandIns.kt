// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): a composition local's holder and the default resolver it hands out.
package app.painter

object PainterLocals {
    @JvmField val local: Any? = null
}

class PainterResolver {
    companion object {
        @JvmField val instance = PainterResolver()
    }
}
