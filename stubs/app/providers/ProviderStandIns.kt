// Stand-in for Firebase components internals: OptionalProvider (ProviderHolder: delegate, EMPTY, pending handler) and LazySet (ProviderRegistry: queued providers, resolved instances), as app.task.TaskRunnable uses them.
package app.providers

import app.inject.ProviderFuture

class ProviderHolder {
    @JvmField var delegate: Any? = EMPTY
    @JvmField var handler: ((ProviderFuture) -> Unit)? = null

    companion object {
        @JvmField val EMPTY: Any = Any()
    }
}

class ProviderRegistry {
    @JvmField var instances: MutableSet<Any?>? = null
    @JvmField val providers: MutableSet<ProviderFuture> = HashSet()
}
