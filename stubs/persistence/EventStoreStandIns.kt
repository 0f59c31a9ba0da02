// Stand-in for Google datatransport runtime internals behind app.events.ActionTask: SQLiteEventStore (EventStore) with its config, PersistedEvent (StoredEvent), EventInternal (EventRecord) metadata and the store's SQL function.
package persistence

import android.database.sqlite.SQLiteDatabase
import metrics.DropReason
import transport.TransportContext

interface DbFunction {
    fun apply(p0: Any?): Any
}

class EventStoreConfig(@JvmField val loadBatchSize: Int)

abstract class EventStore(@JvmField val config: EventStoreConfig) {
    abstract fun database(): SQLiteDatabase
    abstract fun loadEvents(db: SQLiteDatabase, context: TransportContext, limit: Int): MutableList<Any?>
    abstract fun recordFailure(count: Long, reason: DropReason, key: String)

    companion object {
        @JvmStatic fun toIdList(events: Iterable<*>): String =
            events.joinToString(",", "(", ")") { (it as StoredEvent).id.toString() }
    }
}

class MetadataEntry(@JvmField val key: String, @JvmField val value: String)

class EventRecord(@JvmField val metadata: Map<String, String>) {
    fun toBuilder(): Builder = Builder(LinkedHashMap(metadata))

    class Builder(private val metadata: MutableMap<String, String>) {
        fun addMetadata(key: String, value: String): Builder { metadata[key] = value; return this }
        fun build(): EventRecord = EventRecord(metadata)
    }
}

class StoredEvent(@JvmField val id: Long, @JvmField val context: TransportContext, @JvmField val event: EventRecord)
