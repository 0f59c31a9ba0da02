package app.bridge

import app.stores.AppStores

/** The page URL last asked for, read back at the next start as the last top URL. */
object DomainPrefs {
    /**
     * Overwrites the previous value, so only the latest URL is kept.
     */
    fun save(url: String) {
        AppStores.store.putString("web_last_top_url", url)
    }
}
