// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): a composition local's holder and its default value.
package app.storage

object StorageLocals {
    @JvmField val local: Any? = null
}

class Storage {
    companion object {
        @JvmField val instance = Storage()
    }
}
