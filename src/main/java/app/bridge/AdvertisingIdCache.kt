/*
 * Keeps the advertising ID in memory and in the KeyValueCache entry "Gaid", and fills memory from
 * the store on the first read. Fetches take a mutex and run GaidFetcher on the IO dispatcher.
 */
package app.bridge

import android.content.Context
import app.storage.KeyValueCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * GAID 的进程内缓存。
 */
object AdvertisingIdCache {

    @Volatile
    private var cachedGaid: String? = null

    private val mutex = Mutex()

    /** 如果从前任何一次拉取已缓存，则返回；否则返回 null。不阻塞。 */
    fun getCachedGaid(): String? =
        cachedGaid?.takeIf { it.isNotBlank() }
            ?: (KeyValueCache["Gaid"] as? String)?.takeIf { it.isNotBlank() }?.also {
                cachedGaid = it
            }

    /**
     * 如果没缓存就在 IO 调度器上拉取。并发安全。
     * limit ad tracking 开启或 SDK 出错时返回 null。
     */
    suspend fun fetchGaid(context: Context): String? {
        getCachedGaid()?.let { return it }
        return mutex.withLock {
            // This second check runs under the lock, so a caller that waited picks up a value the
            // previous lock holder just stored and does not fetch again.
            getCachedGaid()?.let { return@withLock it }
            val gaid = withContext(Dispatchers.IO) {
                GaidFetcher(context).fetch()
            }
            // A null or blank result is returned but not stored, so the next call tries the fetch
            // again.
            if (!gaid.isNullOrBlank()) {
                cachedGaid = gaid
                KeyValueCache["Gaid"] = gaid
            }
            gaid
        }
    }
}
