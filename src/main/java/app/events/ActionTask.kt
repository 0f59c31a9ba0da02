/*
 * Bundles several unrelated callbacks into one class; which role an instance plays depends on kind
 * and on the objects stored in first and second. Each method casts first and second to the types
 * it needs, so an instance only works for the methods that match how it was built. The roles are
 * recording density-independent insets on a BridgeSession, loading a batch of stored events with
 * their metadata, acting as a component factory, serving as a task continuation and completion
 * listener, and deleting uploaded events or recording dropped ones. The secondary constructor
 * fixes kind at 4 and stores the key first and the owner second, which is the layout then() reads.
 */
package app.events

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Trace
import android.view.View

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.CommonRegistrarValues as FirebaseCommonRegistrar
import com.google.firebase.messaging.g_2
import com.google.firebase.messaging.j_2
import com.welvitra.come.model.Insets

import androidx.collection.ArrayMap
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.ComponentContainer
import com.google.android.gms.tasks.Continuation
import metrics.DropReason
import persistence.DbFunction
import persistence.EventStore
import persistence.MetadataEntry
import persistence.StoredEvent
import com.google.android.datatransport.Priority
import app.bridge.BridgeSession
import sync.CriticalSection
import transport.TransportContext
import uploader.Uploader
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import java.util.HashMap
import java.util.HashSet

/**
 * kind is read only by create and execute. In create, 0 selects the named-value branch and any
 * other value selects the traced factory. In execute, 5 selects the delete and any other value
 * selects failure recording.
 */
class ActionTask constructor(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : ComponentFactory<Any?>, OnApplyWindowInsetsListener, OnCompleteListener<Any?>, Continuation<Any?, Any>, CriticalSection, DbFunction {

    constructor(owner: j_2, key: String) : this(
        4,
        key,
        owner
    )

    /**
     * Returns the same insets it received, so the listener records values without consuming any.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val rootView = first as View
        val session = second as BridgeSession
        // Top inset comes from the status bars and bottom from the navigation bars; both are
        // divided by density to give density-independent values.
        val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val density = rootView.resources.displayMetrics.density
        // Example: a 72 px status bar and a 144 px navigation bar at density 3.0 store Insets(24,
        // 48); dividing by a Float keeps fractions.
        session.insets = Insets(top / density, bottom / density)
        return insets
    }

    /**
     * p0 is the open database. Events for the context's own priority are loaded first, the batch
     * is then topped up from the other priorities, and finally each event gets its metadata rows
     * attached.
     */
    override fun apply(p0: Any?): Any {
        val store = first as EventStore
        val transportContext = second as TransportContext
        val db = p0 as SQLiteDatabase
        val config = store.config
        val events = store.loadEvents(
            db, transportContext, config.loadBatchSize
        )
        // Other priorities are visited in Priority.values() order, skipping the context's own.
        // Example: with loadBatchSize 200 and 150 events loaded, the next priority may add up to
        // 50; once the list holds 200, count is 0 and the loop stops.
        for (priority in Priority.values()) {
            if (priority !== transportContext.priority) {
                val count = config.loadBatchSize - events.size
                if (count <= 0) {
                    break
                }
                val builder = TransportContext.builder()
                builder.setBackendName(transportContext.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.priority = priority
                builder.extras = transportContext.extras
                events.addAll(store.loadEvents(db, builder.build(), count))
            }
        }
        val hashMap = HashMap<Long, MutableSet<MetadataEntry>>()
        // Builds text such as event_id IN (3,7,9), with commas only between ids.
        val sb = StringBuilder("event_id IN (")
        for (i in events.indices) {
            sb.append((events[i] as StoredEvent).id)
            if (i < events.size - 1) sb.append(',')
        }
        sb.append(')')
        val query = db.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            sb.toString(),
            null as Array<String>?,
            null as String?,
            null as String?,
            null as String?
        )
        // Groups metadata rows into one HashSet per event id; the cursor is closed in finally even
        // if reading a row throws.
        try {
            while (query.moveToNext()) {
                val eventId = query.getLong(0)
                var entries = hashMap[eventId]
                if (entries == null) {
                    entries = HashSet()
                    hashMap[eventId] = entries
                }
                entries.add(MetadataEntry(query.getString(1), query.getString(2)))
            }
        } finally {
            query.close()
        }
        // Events without metadata rows stay as loaded. The others are rebuilt with every entry and
        // replaced in place with the same id and context, so list order is unchanged.
        val listIter = events.listIterator()
        while (listIter.hasNext()) {
            val storedEvent = listIter.next() as StoredEvent
            val element = storedEvent.id
            if (!hashMap.containsKey(element)) {
                continue
            }
            val builder = storedEvent.event.toBuilder()
            for (entry in hashMap[element]!!) {
                builder.addMetadata(entry.key, entry.value)
            }
            val eventContext = storedEvent.context
            val record = builder.build()
            listIter.set(StoredEvent(element, eventContext, record))
        }
        return events
    }

    override fun create(container: ComponentContainer): Any? {
        when (kind) {
            0 -> {
                val name = first as String
                val extractor = second as ValueExtractor
                val context = container.get(Context::class.java) as Context
                // 24 gives targetSdkVersion, 25 gives minSdkVersion, 26 gives a device type, and
                // any other kind gives the installer package. Each yields an empty string when
                // applicationInfo or the installer is null, or when no listed feature matches.
                val s: String = when (extractor.kind) {
                    24 -> {
                        val applicationInfo = context.applicationInfo
                        if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }
                    25 -> {
                        val applicationInfo = context.applicationInfo
                        if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                    }
                    26 -> {
                        // Features are tested in order, so a device reporting both television and
                        // watch gives tv; embedded is checked only from Android O onward.
                        if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                            "tv"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                            "watch"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                            "auto"
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.packageManager
                                .hasSystemFeature("android.hardware.type.embedded")
                        ) {
                            "embedded"
                        } else {
                            ""
                        }
                    }
                    else -> {
                        val installerPackageName = context.packageManager
                            .getInstallerPackageName(context.packageName)
                        if (installerPackageName != null) FirebaseCommonRegistrar.a(installerPackageName) else ""
                    }
                }
                return NamedValue(name, s)
            }
            else -> {
                val s = first as String
                val component = second as Component<*>
                // endSection in finally keeps begin and end paired on this thread even when the
                // factory throws.
                try {
                    Trace.beginSection(s)
                    return component.factory.create(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Holds owner's monitor while removing the key, then returns the incoming task itself rather
     * than its value.
     */
    override fun then(task: Task<Any?>): Any {
        val owner = second as j_2
        val s = first as String
        synchronized(owner) {
            (owner.b as ArrayMap<*, *>).remove(s)
            return task
        }
    }

    /**
     * kind 5 deletes the given events by id, and an empty iterable skips the statement. Any other
     * kind reads second as a key-to-Int map and records each count, widened to Long, as a
     * DropReason.INVALID_PAYLOD failure under that key.
     */
    override fun execute(): Any? {
        when (kind) {
            5 -> {
                val uploader = first as Uploader
                val events = second as Iterable<*>
                val store = uploader.eventStore as EventStore
                if (events.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toIdList(events)
                    store.database().compileStatement(sql).execute()
                }
                return null
            }

            else -> {
                val uploader = first as Uploader
                for (next in (second as HashMap<*, *>).entries) {
                    val clientStore = uploader.clientStore
                    val count = (next.value as Int).toLong()
                    val key = next.key as String
                    (clientStore as EventStore).recordFailure(count, DropReason.INVALID_PAYLOD, key)
                }
                return null
            }
        }
    }

    /**
     * Runs on any completion, whatever the outcome, passing the stored Intent to first.
     */
    override fun onComplete(task: Task<Any?>) {
        (first as g_2).a(second as Intent)
    }
}
