/*
 * Wraps one blocking call to AdvertisingIdClient, so callers must run it off the main thread, as
 * AdvertisingIdCache does on the IO dispatcher.
 */
package app.bridge

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * 读取 GAID；开启限制广告跟踪、ID 为空或出错时返回 null。
 */
class GaidFetcher(private val context: Context) {
    fun fetch(): String? {
        // runCatching logs any exception from the Play services call and turns it into null.
        return runCatching {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext)
            if (info.isLimitAdTrackingEnabled) {
                null
            } else {
                info.id?.takeIf { it.isNotBlank() }
            }
        }.onFailure {
            Log.d("GaidProvider", "failed to fetch gaid: ${it.message}")
        }.getOrNull()
    }
}
