// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): androidx.collection's MutableLongObjectMap / LongSparseArray.
package collection

class LongMap(initialCapacity: Int = 16) {
    private val map = HashMap<Long, Any?>(initialCapacity)
    fun get(key: Long): Any? = map[key]
    fun put(key: Long, value: Any?) { map[key] = value }
    fun remove(key: Long): Any? = map.remove(key)
}
