package app.bridge

import app.stores.AppStores
import app.user.DeviceIdProvider

/** The analytics ids the page asks for: the FCM token and the ids together. */
object AnalyticsIdProvider {
    /** The cached FCM token, else the stored one, else "" (as the login binding reads it). */
    fun getFcmToken(): String =
        DeviceIdProvider.cachedFcmTokenOrNull() ?: AppStores.store.getString("fcm_token", null) ?: ""

    /**
     * Each value is read again on every call. fcmToken is "" rather than null when none is known.
     */
    fun getAnalyticsInfo(): Map<String, Any?> = mapOf(
        "afId" to DeviceIdProvider.getAfId(),
        "fcmToken" to getFcmToken(),
        "gaid" to AdvertisingIdCache.getCachedGaid(),
        "deviceId" to DeviceIdProvider.getPrefixedDeviceId(),
    )
}
