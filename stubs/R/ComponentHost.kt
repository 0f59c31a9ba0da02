// Stand-in for Compose runtime-saveable's SaveableStateRegistry (here ComponentHost/OwnerSource, Entry as Registration); only the members R.SavedStateOwner calls.
package R

interface Registration

interface ComponentHost {
    fun canStore(key: Any?): Boolean
    fun collectAll(): Map<*, *>
    fun takeRestored(key: String): Any?
    fun registerSupplier(key: String, supplier: kotlin.jvm.functions.Function0<*>): Registration
}

typealias OwnerSource = ComponentHost
