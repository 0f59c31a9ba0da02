package app.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Domain state shared by the app: the current domain, the known domains and their failure counters. */
object Constants {
    @Volatile
    var currentDomain: String = "sample-site.example"

    @Volatile
    var domains: List<String> = listOf(currentDomain)

    val counters = ConcurrentHashMap<String, AtomicInteger>()

    val domainRequests = MutableSharedFlow<DomainRequest>(extraBufferCapacity = 16)

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val domainPool: List<String> get() = domains

    fun getMainDomain(): String = currentDomain

    /** Rebuilds the pool with the main domain first, without blanks or repeats. */
    fun refresh() {
        domains = (listOf(currentDomain) + domains).filter { it.isNotBlank() }.distinct()
    }
}
