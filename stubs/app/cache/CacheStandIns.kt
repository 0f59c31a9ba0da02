// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): a composition local's holder and a default cache.
package app.cache

object CacheLocals {
    @JvmField val local: Any? = null
}

class SparseArrayCache {
    companion object {
        @JvmField val instance = SparseArrayCache()
    }
}
