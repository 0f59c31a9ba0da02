package admin

import app.bridge.DomainState
import app.bridge.DomainRequest
import app.stores.AppStores

class PrefWriteCoroutine(
    private val caseIndex: Int,
    private val key: String?
) : suspend () -> Unit {
    constructor(key: String?, continuation: Any?, caseIndex: Int) : this(caseIndex, key)

    /**
     * Indices 0 to 6 pick a specific key; every other index writes the renderer-gone key.
     */
    override suspend operator fun invoke() {
        when (caseIndex) {
            0 -> AppStores.store.write("debug_admin_domain_override", key)
            1 -> AppStores.store.write("debug_admin_entry_url_override", key)
            // These two keys get an empty string instead of null; the other writes pass key
            // unchanged.
            2 -> AppStores.store.write("af_id", key.orEmpty())
            3 -> AppStores.store.write("fcm_token", key.orEmpty())
            4 -> AppStores.secureStore.write("device_id", key)
            5 -> DomainState.domainRequests.emit(DomainRequest(key))
            6 -> AppStores.store.write("web_last_top_url", key)
            else -> AppStores.store.write("web_last_renderer_gone_at", key)
        }
    }
}
