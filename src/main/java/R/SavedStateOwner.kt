/*
 * Wraps an OwnerSource, forwarding storage queries and supplier registration to it, while lazily
 * creating its own saved-state registry holder and lifecycle registry. During construction it
 * restores from any Bundle the owner holds under the SavedStateRegistry key, and then registers a
 * LazyProvider under that same key. The holder is built at most once: later restoreState calls
 * ignore their Bundle and return the existing holder.
 */
package R

import android.os.Bundle
import androidx.lifecycle.x_2
import app.savedstate.SavedStateRegistryHolder
import app.host.LazyProvider
import app.registry.RegistryController
import app.savedstate.SavedStateHost
import kotlin.jvm.functions.Function0

class SavedStateOwner(val owner: OwnerSource) : ComponentHost, SavedStateHost {
    var viewModelStore: SavedStateRegistryHolder? = null

    var lifecycleRegistry: x_2? = null

    init {
        val legacyBundle = owner.takeRestored("androidx.savedstate.SavedStateRegistry")
        // Only a Bundle value triggers early restoration. For null or any other type, the holder
        // is created on first use.
        if (legacyBundle is Bundle) {
            restoreState(legacyBundle)
        }
        owner.registerSupplier("androidx.savedstate.SavedStateRegistry", LazyProvider(6, this))
    }

    override fun canStore(key: Any?): Boolean {
        return owner.canStore(key)
    }

    override fun stateRegistry(): SavedStateRegistryHolder {
        // When no holder exists yet, it is created with nothing restored. The result is the
        // holder's registry, cast back to SavedStateRegistryHolder.
        return restoreState(null).registry as SavedStateRegistryHolder
    }

    override fun collectAll(): Map<*, *> {
        return owner.collectAll()
    }

    override fun takeRestored(key: String): Any? {
        return owner.takeRestored(key)
    }

    override fun registerSupplier(key: String, supplier: Function0<*>): Registration {
        return owner.registerSupplier(key, supplier)
    }

    fun restoreState(state: Bundle?): SavedStateRegistryHolder {
        var checker = viewModelStore
        if (checker == null) {
            val base = RegistryController(this, LazyProvider(1, this))
            checker = SavedStateRegistryHolder(base, 4)
            viewModelStore = checker
            checker.restoreState(state)
        }
        return checker
    }

    override fun h(): x_2 {
        var registry = lifecycleRegistry
        // The lifecycle registry is created on the first call with this as owner and false, and
        // every later call reuses it.
        if (registry == null) {
            registry = x_2(this, false)
            lifecycleRegistry = registry
        }
        return registry
    }
}
