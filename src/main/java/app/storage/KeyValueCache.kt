package app.storage

import app.stores.AppStores

/** Values kept across restarts in the app store, as strings; setting null removes the key. */
object KeyValueCache {
    operator fun get(key: String): Any? = AppStores.store.getString(key, null)

    /**
     * Any value is stored as its toString(), so get returns a string, never the original type.
     */
    operator fun set(key: String, value: Any?) {
        AppStores.store.putString(key, value?.toString())
    }
}
