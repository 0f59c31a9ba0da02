// Stand-in for a library's change-event internals (added/removed/cleared events applied to a batch) as app.session.ActionDispatcher uses them.
package app.store

abstract class StoreEvent

class PageAdded : StoreEvent()
class PageRemoved(@JvmField val origin: Any?) : StoreEvent()
class ItemAdded : StoreEvent()
class ItemRemoved(@JvmField val origin: Any?) : StoreEvent()
class EntryAdded : StoreEvent()
class EntryRemoved(@JvmField val origin: Any?) : StoreEvent()
class CacheCleared(@JvmField val origin: Any?) : StoreEvent()

class Collection2 {
    @JvmField val items = ArrayList<Any?>()
    fun add(item: Any?) { items.add(item) }
    fun remove(item: Any?) { items.remove(item) }
}
