/*
 * Sends the user and attribution requests: most methods serialize a map with ApiConfig.json, POST
 * it to a path under ApiConfig.baseUrl() through ApiConfig.client, and run the blocking execute()
 * on Dispatchers.IO. The two bind calls drop the reply, the attribution calls hand back the raw
 * body text, checkResourceUpgrade parses it into ApiResponse, and guestLogin goes through
 * network.JsonApi.postJson instead. None of the direct calls checks the HTTP status, so error
 * replies come back as text like any other; an IOException from execute() reaches the caller.
 */
package app.user

import app.deviceinfo.AppInfo
import com.google.gson.reflect.TypeToken
import com.welvitra.come.model.ApiResponse
import com.welvitra.come.model.GuestLoginResponse
import com.welvitra.come.model.ResourceUpgrade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * User-related API calls.
 */
object UserApi {

    suspend fun bindAfid(afId: String, gaid: String?) {
        val body = mapOf(
            "afid" to afId,
            "deviceType" to 2,
            "appId" to AppInfo.applicationId,
            "advertisingId" to gaid
        ).let { ApiConfig.json.toJson(it).toRequestBody(ApiConfig.mediaType) }
        // baseUrl() is read on each call, so the host is decided when the request is built, not
        // when UserApi loads.
        val request = Request.Builder().url("${ApiConfig.baseUrl()}/user/v1/user/afid/bind").post(body).build()
        withContext(Dispatchers.IO) {
            // The reply text is read and thrown away; use closes the response even if reading
            // throws.
            ApiConfig.client.newCall(request).execute().use { it.body?.string() }
        }
    }

    suspend fun bindFcmToken(token: String) {
        val body = mapOf(
            "fcmToken" to token,
            "fcmDeviceType" to 2,
            "appId" to AppInfo.applicationId
        ).let { ApiConfig.json.toJson(it).toRequestBody(ApiConfig.mediaType) }
        val request = Request.Builder().url("${ApiConfig.baseUrl()}/user/v1/user/fcmToken/bind").post(body).build()
        // As in bindAfid, the reply is not parsed; only a thrown exception tells the caller the
        // bind failed.
        withContext(Dispatchers.IO) {
            ApiConfig.client.newCall(request).execute().use { it.body?.string() }
        }
    }

    suspend fun uploadLegacyFbAttribution(body: Map<String, @JvmSuppressWildcards Any>): String? {
        // The caller's map is sent as the top-level JSON object, unlike uploadAttribution, which
        // nests it under params.
        val jsonBody = body.let { ApiConfig.json.toJson(it).toRequestBody(ApiConfig.mediaType) }
        val request = Request.Builder().url("${ApiConfig.baseUrl()}/user/attribution/v1/legacy-user-fb").post(jsonBody).build()
        return withContext(Dispatchers.IO) {
            ApiConfig.client.newCall(request).execute().use { it.body?.string() }
        }
    }

    suspend fun confirmFbUser(fbKey: String): String? {
        // The body is the single field fbKey, e.g. {"fbKey":"k1"}.
        val body = mapOf("fbKey" to fbKey).let { ApiConfig.json.toJson(it).toRequestBody(ApiConfig.mediaType) }
        val request = Request.Builder().url("${ApiConfig.baseUrl()}/user/attribution/v1/confirm-user-fb").post(body).build()
        return withContext(Dispatchers.IO) {
            ApiConfig.client.newCall(request).execute().use { it.body?.string() }
        }
    }

    suspend fun uploadAttribution(params: Map<String, @JvmSuppressWildcards Any>): String? {
        val body = mapOf("params" to params).let { ApiConfig.json.toJson(it).toRequestBody(ApiConfig.mediaType) }
        val request = Request.Builder().url("${ApiConfig.baseUrl()}/user/seo/v1/app/attribution/upload").post(body).build()
        return withContext(Dispatchers.IO) {
            ApiConfig.client.newCall(request).execute().use { it.body?.string() }
        }
    }

    /** Checks whether a resource upgrade is available. */
    suspend fun checkResourceUpgrade(resourceVersion: String, resourceType: String): ApiResponse<ResourceUpgrade> {
        val body = mapOf("resource_version" to resourceVersion, "resource_type" to resourceType)
            .let { ApiConfig.json.toJson(it).toRequestBody(ApiConfig.mediaType) }
        val request = Request.Builder().url("${ApiConfig.baseUrl()}/hall/resource/v1/resource-upgrade").post(body).build()
        return withContext(Dispatchers.IO) {
            // The anonymous TypeToken subclass keeps the generic argument, so Gson builds
            // ResourceUpgrade inside ApiResponse instead of a plain map.
            ApiConfig.json.fromJson(ApiConfig.client.newCall(request).execute().use { it.body.string() },
                object : TypeToken<ApiResponse<ResourceUpgrade>>() {}.type)
        }
    }

    /** The backend's code when the guest login asks for human verification first. */
    const val HUMAN_VERIFICATION_REQUIRED = 1101

    /** Guest login for this device; verifyToken answers a human-verification challenge. */
    suspend fun guestLogin(deviceId: String, verifyToken: String?): ApiResponse<GuestLoginResponse> =
        network.JsonApi.postJson<Map<String, String?>, GuestLoginResponse>(
            "/user/auth/v1/guest/login", mapOf("deviceId" to deviceId, "verifyToken" to verifyToken))
}
