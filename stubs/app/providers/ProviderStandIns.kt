// Stand-in for Firebase components internals: OptionalProvider (ProviderHolder: delegate, EMPTY, pending handler) and LazySet (ProviderRegistry: queued providers, resolved instances), as app.task.TaskRunnable uses them.
package app.providers

import com.google.firebase.inject.Provider

class ProviderHolder {
    @JvmField var delegate: Any? = EMPTY
    @JvmField var handler: ((Provider<*>) -> Unit)? = null

    companion object {
        @JvmField val EMPTY: Any = Any()
    }
}

class ProviderRegistry {
    @JvmField var instances: MutableSet<Any?>? = null
    @JvmField val providers: MutableSet<Provider<*>> = HashSet()
}
