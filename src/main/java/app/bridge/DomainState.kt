package app.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Domain state shared by the app: the current domain, the known domains and their failure counters. */
object DomainState {
    /**
     * Volatile, because it is read and replaced from several threads.
     */
    @Volatile
    var currentDomain: String = "sample-site.example"

    /**
     * Always replaced as a whole new list and never changed in place, so a reader sees one
     * complete list.
     */
    @Volatile
    var domains: List<String> = listOf(currentDomain)

    val counters = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * Up to 16 requests can wait for slow collectors before tryEmit fails. With no subscriber, an
     * emitted request is dropped.
     */
    val domainRequests = MutableSharedFlow<DomainRequest>(extraBufferCapacity = 16)

    /**
     * SupervisorJob, so one failing child does not cancel the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val domainPool: List<String> get() = domains

    fun getMainDomain(): String = currentDomain

    /** Rebuilds the pool with the main domain first, without blanks or repeats. */
    fun refresh() {
        // distinct keeps the first occurrence, so a current domain already in the pool moves to
        // the front.
        domains = (listOf(currentDomain) + domains).filter { it.isNotBlank() }.distinct()
    }

    /** The text at [url], or null when it cannot be read (3 s timeouts). */
    fun fetchConfig(url: String): String? = try {
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            if (connection.responseCode == 200) connection.inputStream.bufferedReader().use { it.readText() } else null
        } finally {
            // Disconnects even when reading throws, and the outer catch then yields null.
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }

    /** Whether https://[domain][path] answers: with [requireOk] only a 200 counts, else any answer below 400. */
    fun matchesPath(domain: String, path: String, requireOk: Boolean): Boolean = try {
        val connection = java.net.URL("https://$domain$path").openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            val code = connection.responseCode
            // E.g. a 301 passes without requireOk but fails with it.
            if (requireOk) code == 200 else code in 200..399
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        false
    }
}
