/*
 * Publishes page reload requests through a StateFlow that keeps only the latest request.
 */
package app.bridge

import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicLong

object WebReloadBus {
    private val nextId = AtomicLong(1)
    val events = MutableStateFlow<WebReloadRequest?>(null)

    fun requestReload(reason: String, entryUrl: String?) {
        // The increasing id makes repeated requests with the same reason and URL unequal, so the
        // StateFlow still emits them.
        events.value = WebReloadRequest(
            id = nextId.getAndIncrement(),
            reason = reason,
            entryUrl = entryUrl
        )
    }
}
