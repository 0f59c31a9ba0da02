package app.callbacks

import app.bridge.Constants
import app.deviceinfo.DomainProbe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

object DomainRepository {
    /** A key of its own for each screen instance, whatever its arguments. */
    fun uniqueKey(screen: Any): String = "${screen.javaClass.name}#${UUID.randomUUID()}"

    /**
     * The first domain of the pool, after the current one, that passes the health probe; it
     * becomes the current domain. Null when none does.
     */
    suspend fun nextHealthyDomain(): String? = withContext(Dispatchers.IO) {
        val failed = Constants.currentDomain
        val next = Constants.domainPool.firstOrNull { it != failed && DomainProbe(it, 1).probe() == true }
        if (next != null) {
            Constants.currentDomain = next
            Constants.refresh()
        }
        next
    }
}
