// Stand-in for androidx.collection's ArrayMap as Firebase messaging's RequestDeduplicator holds it (remove by key).
package collection

class KeyedMap {
    private val map = HashMap<Any?, Any?>()
    fun remove(key: Any?): Any? = map.remove(key)
}
