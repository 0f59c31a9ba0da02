package app.offline

import android.app.Application
import android.util.Log
import app.AttributionData
import app.bridge.AdvertisingIdCache
import app.startup.MainViewModel
import app.user.DeviceIdProvider
import app.user.UserApi
import kotlinx.coroutines.CoroutineScope

/** The first launch's attribution report: device ids and any AppsFlyer conversion data go to the attribution upload. */
class FirstLaunchReport(private val viewModel: MainViewModel) {

    suspend fun invoke(scope: CoroutineScope) {
        val context = viewModel.getApplication<Application>()
        // Map values are non-null, so an unavailable GAID is sent as an empty string.
        val params = mutableMapOf<String, Any>(
            "device_id" to DeviceIdProvider.getDeviceIdentity(context).deviceId,
            "af_id" to DeviceIdProvider.getAfId(),
            "gaid" to (AdvertisingIdCache.fetchGaid(context) ?: ""),
            "is_first_launch" to viewModel.isFirstLaunch,
        )
        // Conversion data is added last, so a conversion key equal to a device-id key replaces it.
        // Null keys and values are dropped.
        AttributionData.trackerData?.forEach { (key, value) -> if (key != null && value != null) params[key] = value }
        // A failed upload is only logged; nothing here retries it.
        runCatching { UserApi.uploadAttribution(params) }
            .onFailure { Log.w("MainViewModel", "first-launch attribution report failed: $it") }
    }
}
