// Stand-in for Compose runtime-saveable's SaveableStateHolderImpl internals (savedStates as pendingStates, registryHolders as owners, the parent registry's canBeSaved as predicate).
package R

import java.util.function.Predicate

class MapWrapper(@JvmField val pendingStates: MutableMap<Any?, Any?>) {
    @JvmField val owners: MutableMap<Any?, SavedStateOwner> = LinkedHashMap()
    @JvmField var predicate: Predicate<Any?>? = null
}
