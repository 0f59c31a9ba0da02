package app.offline

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** One offline domain: the host whose pages are served from local files, and its updater. */
class OfflineDomain(val host: String, val updater: OfflineWebUpdater)

/** The domains served offline, keyed by host; the application context is set at start. */
object OfflineManager {
    /**
     * init must run before registerDomains or any registry read. Until then this access throws.
     */
    lateinit var context: Context
    val domains = ConcurrentHashMap<String, OfflineDomain>()

    fun init(context: Context) {
        // Only the application context is kept, so the object never holds an activity.
        this.context = context.applicationContext
    }

    /** Adds the hosts not registered yet; a registered host keeps its updater. */
    fun registerDomains(hosts: List<String>) {
        // Kotlin's getOrPut on a ConcurrentMap keeps one value under a race, though it may build
        // an extra updater that is then discarded.
        for (host in hosts) domains.getOrPut(host) { OfflineDomain(host, OfflineWebUpdater(context, host)) }
    }
}
