/*
 * Gathers the values a bridge caller may ask for into one object of suspend methods. Most forward
 * to AccessTokenStore, DeviceIdProvider, AnalyticsIdProvider or AppStores, while host, port and
 * app info are fixed maps built here.
 */
package app.bridge

import app.stores.AppStores
import app.user.AccessTokenStore
import app.user.DeviceIdProvider

@Suppress("unused")
object BridgeRequestHandler {
    suspend fun getFreshToken(): String? = AccessTokenStore.getFreshToken()

    suspend fun getHostAndPort(): Map<String, Any> {
        return mapOf(
            "host" to "127.0.0.1",
            "port" to 8080,
        )
    }

    suspend fun getFcmToken(): String = AnalyticsIdProvider.getFcmToken()

    suspend fun getAfId(): String? = DeviceIdProvider.getAfId()

    /**
     * Passes null as the default, so a missing key reaches the caller as null.
     */
    suspend fun getFbChannelParams(): String? =
        AppStores.store.getString("fb_channel_params", null)

    suspend fun getAppInfo(): Map<String, String> {
        return mapOf(
            "name" to "comeApp",
            "version" to "1.0.0",
        )
    }

    /**
     * Returns the stored property directly, unlike getFreshToken, which goes through
     * AccessTokenStore's suspend call.
     */
    suspend fun getAccessToken(): String? = AccessTokenStore.accessToken

    suspend fun getPrefixedDeviceId(): String = DeviceIdProvider.getPrefixedDeviceId()

    suspend fun getAnalyticsInfo(): Any? = AnalyticsIdProvider.getAnalyticsInfo()

    suspend fun getAuthState(): Int? = AccessTokenStore.getAuthState()

    /**
     * Always returns an empty string, never null, although the type allows null.
     */
    suspend fun getEmptyString(): String? = ""

    suspend fun handleUnit(): Unit {
    }
}
