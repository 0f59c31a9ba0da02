package app.user

import android.content.Context
import app.device.AndroidIdSource
import app.stores.AppStores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Device / AppsFlyer ID accessors and identity loading.
 */
object DeviceIdProvider {

    var cachedDeviceId: String? = null
    var isFirstLaunch: Boolean? = null
    var cachedAfId: String? = null
    var advertisingId: String? = null
    var cachedFcmToken: String? = null

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Get the current AppsFlyer ID, falling back to the stored one. */
    fun getAfId(): String = cachedAfId ?: (AppStores.store.getString("af_id", null) ?: "")

    /** The FCM token cached in memory, or null when none is; callers then read the stored one. */
    fun cachedFcmTokenOrNull(): String? = cachedFcmToken?.takeUnless { it.isBlank() }

    /**
     * Get the device ID with COME_DEVICE_ prefix, or an empty string if none is known.
     */
    fun getPrefixedDeviceId(): String {
        // Blank values count as missing; a stored ID found here is cached for later calls.
        val deviceId = cachedDeviceId?.takeUnless { it.isBlank() }
            ?: AppStores.secureStore.getString("device_id", null)
                ?.takeUnless { it.isBlank() }
                ?.also { cachedDeviceId = it }
        return deviceId?.let { "COME_DEVICE_$it" } ?: ""
    }

    /**
     * Synchronized so concurrent callers resolve one ID and one first-launch value.
     */
    @Synchronized
    fun getDeviceIdentity(context: Context): DeviceIdentity {
        val persistedDeviceId = AppStores.secureStore.getString("device_id", null)
            ?.takeUnless { it.isBlank() }
        // Order: persisted ID, then cached ID, then a fresh Android ID snapshot.
        val deviceId = persistedDeviceId
            ?: cachedDeviceId?.takeUnless { it.isBlank() }
            ?: AndroidIdSource.snapshotAndroidId(context)
        // First launch means no ID was persisted; once computed, the value stays for the process
        // lifetime.
        val firstLaunch = isFirstLaunch ?: (persistedDeviceId == null)

        cachedDeviceId = deviceId
        isFirstLaunch = firstLaunch
        // Saved only when nothing was persisted, so an existing stored ID is never replaced.
        if (persistedDeviceId == null) {
            // Persist the newly resolved ID in the background
            scope.launch {
                AppStores.secureStore.putString("device_id", deviceId)
                // The launch steps again, now that device auth has the id the start's warmup lacked.
                LaunchStepsTask(context, null, 2).invoke(this)
            }
        }

        return DeviceIdentity(
            rawDeviceId = deviceId,
            deviceId = "COME_DEVICE_$deviceId",
            isFirstLaunch = firstLaunch,
        )
    }

}
