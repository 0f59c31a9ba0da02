package admin

import app.bridge.DomainState
import app.bridge.DomainRequest
import app.stores.AppStores

class PrefWriteCoroutine(
    private val caseIndex: Int,
    private val value: String?
) : suspend () -> Unit {
    constructor(value: String?, continuation: Any?, caseIndex: Int) : this(caseIndex, value)

    /**
     * Indices 0 to 6 pick a specific key; every other index writes the renderer-gone key.
     */
    override suspend operator fun invoke() {
        when (caseIndex) {
            0 -> AppStores.store.write("debug_admin_domain_override", value)
            1 -> AppStores.store.write("debug_admin_entry_url_override", value)
            // These two keys get an empty string instead of null; the other writes pass value
            // unchanged.
            2 -> AppStores.store.write("af_id", value.orEmpty())
            3 -> AppStores.store.write("fcm_token", value.orEmpty())
            4 -> AppStores.secureStore.write("device_id", value)
            5 -> DomainState.domainRequests.emit(DomainRequest(value))
            6 -> AppStores.store.write("web_last_top_url", value)
            else -> AppStores.store.write("web_last_renderer_gone_at", value)
        }
    }
}
