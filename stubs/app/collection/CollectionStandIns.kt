// Stand-in for androidx.collection / Compose runtime collection internals (MutableScatterSet as LockedMap, ScopeMap as IndexMap, the empty marker), as app.host.DispatchLambda uses them.
package app.collection

object Defaults {
    @JvmField val marker = Any()
}

class LockedMap {
    private val items = LinkedHashSet<Any?>()
    fun add(item: Any?): Boolean = items.add(item)
}

class IndexMap {
    private val map = HashMap<Any?, Any?>()
    fun set(key: Any?, value: Any?) { map[key] = value }
}
