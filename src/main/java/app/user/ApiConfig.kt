package app.user

import app.bridge.DomainState
import app.providers.DefaultProviders
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Shared HTTP setup for the app's backend calls.
 */
object ApiConfig {
    /** DefaultProviders kind 4: signed device-session headers, the Bearer access token, logging. */
    val client: OkHttpClient = DefaultProviders(4).invoke() as OkHttpClient

    /**
     * One Gson for all calls; Gson instances are thread-safe.
     */
    val json = Gson()

    /**
     * Bodies sent with this type declare UTF-8, matching how OkHttp encodes a String body.
     */
    val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The backend base URL without a trailing slash: the system property "come.api.baseUrl" when
     * set (e.g. http://127.0.0.1:8090 for a local backend), otherwise https:// plus the current
     * domain.
     */
    fun baseUrl(): String =
        (System.getProperty("come.api.baseUrl")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "https://${DomainState.currentDomain}").trimEnd('/')
}
