package app.user

import app.deviceauth2.DeviceAuthManager
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Headers for the backend's requests: kind 0 adds the access token, kind 1 signs the request with
 * the device session (when there is one, except on the device-auth endpoints).
 */
class HeaderInterceptor(private val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        when (kind) {
            // A missing or blank token sends no Authorization header rather than an empty "Bearer
            // ".
            0 -> AccessTokenStore.accessToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
            // The device-auth calls that make the session go unsigned.
            else -> if (request.url.encodedPath !in DeviceAuthManager.deviceEndpoints) DeviceAuthManager.currentSession()?.let { session ->
                val bytes = Buffer().also { request.body?.writeTo(it) }.readByteArray()
                // The signed path keeps the query in its encoded form, e.g. "/a/b?x=1%20y".
                val path = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "")
                // The body is passed both as text and as raw bytes; a request without a body signs
                // an empty string.
                DeviceAuthManager.buildSignedHeaders(session, request.method, path, String(bytes), bytes)
                    .forEach { (name, value) -> builder.header(name, value) }
            }
        }
        return chain.proceed(builder.build())
    }
}
