// Stand-in for the app's backend server: a small NanoHTTPD server on 127.0.0.1 for tests and the start command.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One request as received. [signedHeadersValid] is null when it carried no X-Device-Session-Id. */
class RecordedRequest(
    val method: String,
    val path: String,
    val query: String?,
    val headers: Map<String, String>,
    val body: String,
    val signedHeadersValid: Boolean?,
) {
    /** The body parsed as a JSON object, or null when it is not one. */
    val json: JsonObject? get() = parseObject(body)
}

class GuestAccount(val uid: String, val deviceId: String, val accessToken: String, val refreshToken: String)

/**
 * The app's backend stand-in. Envelope: {"code": 0 on success else non-zero, "msg", "data"}.
 * Endpoints are listed in [route]. Start with [start], point the app's base URL at [baseUrl].
 */
class BackendStub(var clock: () -> Long = System::currentTimeMillis) {
    private var server: NanoHTTPD? = null
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    val deviceAuth = DeviceAuthBackend { clock() }
    val resources = ResourceBackend()

    /** Every request received, in order. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** Extra files served by GET at their path (e.g. an APK for updateApk). */
    private val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    private val guests = ConcurrentHashMap<String, GuestAccount>()
    private var nextUid = 100000L
    private val fbKeys = ConcurrentHashMap<String, JsonObject>()
    private val confirmedFbKeys = ConcurrentHashMap.newKeySet<String>()

    /** What GET /health answers: 200 when true, 503 when false. */
    @Volatile var healthy: Boolean = true

    /** Domains handed out by the domain-config endpoint; empty means just this server's host:port. */
    @Volatile var domains: List<String> = emptyList()

    /** When true, a guest login without a verifyToken answers HUMAN_VERIFICATION_REQUIRED. */
    @Volatile var requireHumanVerification: Boolean = false

    val port: Int get() = server?.listeningPort ?: throw IllegalStateException("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): BackendStub {
        check(server == null) { "already started" }
        val s = object : NanoHTTPD("127.0.0.1", port) {
            override fun serve(session: IHTTPSession): Response = handle(session)
        }
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        server = s
        return this
    }

    fun stop() {
        server?.stop()
        server = null
    }

    // ---- what tests and the start command use ----

    fun addResourcePackage(
        type: String,
        version: String,
        zip: ByteArray,
        updateType: Int = 0,
        cacheAddress: String? = null,
        deltas: Map<String, ByteArray> = emptyMap(),
    ): ResourcePackage = ResourcePackage(type, version, zip, updateType, cacheAddress, deltas).also { resources.packages.add(it) }

    fun serveFile(path: String, bytes: ByteArray, contentType: String = "application/octet-stream") {
        files[path] = bytes to contentType
    }

    fun verifySignedHeaders(method: String, path: String, body: String?, headers: Map<String, String>): Boolean =
        deviceAuth.checkSignedHeaders(method, path, body, headers) == null

    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.path == path }
    fun bodiesFor(path: String): List<String> = requestsTo(path).map { it.body }
    fun jsonBodiesFor(path: String): List<JsonObject> = requestsTo(path).mapNotNull { it.json }

    val riskPayloads: List<JsonObject> get() = jsonBodiesFor(RISK_COLLECT)
    val afidBinds: List<JsonObject> get() = jsonBodiesFor(AFID_BIND)
    val fcmTokenBinds: List<JsonObject> get() = jsonBodiesFor(FCM_BIND)
    val attributionUploads: List<JsonObject> get() = jsonBodiesFor(ATTRIBUTION_UPLOAD)
    val legacyFbUploads: List<JsonObject> get() = jsonBodiesFor(LEGACY_FB)
    val fbConfirms: List<JsonObject> get() = jsonBodiesFor(CONFIRM_FB)
    fun guestAccount(deviceId: String): GuestAccount? = guests[deviceId]
    fun isFbKeyConfirmed(fbKey: String): Boolean = fbKey in confirmedFbKeys

    /** Forgets recorded requests and all state (registrations, sessions, accounts); packages and files stay. */
    fun reset() {
        requests.clear(); deviceAuth.clear(); guests.clear(); fbKeys.clear(); confirmedFbKeys.clear()
    }

    // ---- HTTP ----

    private fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val method = session.method.name
        val path = session.uri
        val query = session.queryParameterString
        val headers = session.headers.toMap()
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val bytes = if (length > 0) session.inputStream.readNBytes(length) else ByteArray(0)
        val body = String(bytes, Charsets.UTF_8)
        val signed = if (headers.containsKey("x-device-session-id")) {
            deviceAuth.checkSignedHeaders(method, path, body, headers, bytes) == null ||
                (query != null && deviceAuth.checkSignedHeaders(method, "$path?$query", body, headers, bytes) == null)
        } else null
        requests.add(RecordedRequest(method, path, query, headers, body, signed))
        return try {
            route(method, path, session.parameters, body)
        } catch (e: ApiError) {
            envelope(e.code, e.message ?: "error", null)
        } catch (e: Exception) {
            envelope(500, e.toString(), null, NanoHTTPD.Response.Status.INTERNAL_ERROR)
        }
    }

    private fun route(method: String, path: String, params: Map<String, List<String>>, body: String): NanoHTTPD.Response {
        if (method == "GET" || method == "HEAD") {
            files[path]?.let { (bytes, type) -> return bytesResponse(bytes, type) }
            when {
                path == "/health" -> return if (healthy) text(NanoHTTPD.Response.Status.OK, "ok")
                    else text(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, "unhealthy")
                path == "/" -> return text(NanoHTTPD.Response.Status.OK, "backend stand-in")
                path.startsWith(ResourceBackend.DOWNLOAD_PREFIX) -> {
                    val zip = resources.download(path, params["from"]?.firstOrNull())
                        ?: return envelope(404, "package not found", null, NanoHTTPD.Response.Status.NOT_FOUND)
                    return bytesResponse(zip, "application/zip")
                }
                path == DOMAIN_CONFIG -> return ok(domainConfig())
            }
            return envelope(404, "not found: $path", null, NanoHTTPD.Response.Status.NOT_FOUND)
        }
        if (method != "POST") return envelope(405, "method not allowed", null, NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED)
        val json = parseObject(body.ifBlank { "{}" }) ?: throw ApiError(400, "body is not a JSON object")
        return when (path) {
            DEVICE_INIT -> ok(deviceAuth.init(json))
            DEVICE_CHALLENGE -> ok(deviceAuth.challenge(json))
            DEVICE_SESSION -> ok(deviceAuth.session(json))
            RISK_COLLECT -> {
                // The payload is already recorded; answer with the request id it carried.
                if (json.size() == 0) throw ApiError(400, "empty risk payload")
                ok(linkedMapOf("accepted" to true, "requestId" to json.str("requestId", "request_id")))
            }
            AFID_BIND -> {
                json.str("afid") ?: throw ApiError(400, "afid is required")
                ok(null)
            }
            FCM_BIND -> {
                json.str("fcmToken") ?: throw ApiError(400, "fcmToken is required")
                ok(null)
            }
            ATTRIBUTION_UPLOAD -> {
                val p = json.get("params")
                if (p == null || !p.isJsonObject) throw ApiError(400, "params object is required")
                ok(null)
            }
            LEGACY_FB -> {
                // Keeps the legacy record under its fbKey (the one it carries, else a new one) for confirm-user-fb.
                val key = json.str("fbKey", "fb_key") ?: UUID.randomUUID().toString().replace("-", "")
                fbKeys[key] = json
                ok(linkedMapOf("fbKey" to key))
            }
            CONFIRM_FB -> {
                val key = json.str("fbKey") ?: throw ApiError(400, "fbKey is required")
                val record = fbKeys[key] ?: throw ApiError(404, "fb user not found")
                confirmedFbKeys.add(key)
                ok(linkedMapOf("fbKey" to key, "confirmed" to true, "legacy" to record))
            }
            RESOURCE_UPGRADE -> ok(
                resources.upgrade(
                    json.get("resource_version")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty(),
                    json.str("resource_type").orEmpty(),
                    baseUrl,
                )
            )
            GUEST_LOGIN -> ok(guestLogin(json))
            DOMAIN_CONFIG -> ok(domainConfig())
            else -> envelope(404, "not found: $path", null, NanoHTTPD.Response.Status.NOT_FOUND)
        }
    }

    /** One guest account per deviceId: loginStatus 1 when it was created by this call, 0 when it existed. */
    private fun guestLogin(json: JsonObject): Map<String, Any?> {
        val deviceId = json.str("deviceId", "device_id") ?: throw ApiError(400, "deviceId is required")
        if (requireHumanVerification && json.str("verifyToken").isNullOrBlank()) {
            throw ApiError(HUMAN_VERIFICATION_REQUIRED, "human verification required")
        }
        var created = false
        val account = guests.computeIfAbsent(deviceId) {
            created = true
            val uid = synchronized(this) { (++nextUid).toString() }
            GuestAccount(uid, deviceId, token(), token())
        }
        return linkedMapOf(
            "uid" to account.uid,
            "loginStatus" to if (created) 1 else 0,
            "accessToken" to account.accessToken,
            "refreshToken" to account.refreshToken,
        )
    }

    private fun domainConfig(): Map<String, Any?> {
        val list = domains.ifEmpty { listOf("127.0.0.1:$port") }
        return linkedMapOf("domains" to list, "current" to list.first())
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun ok(data: Any?) = envelope(0, "success", data)

    private fun envelope(code: Int, msg: String, data: Any?, status: NanoHTTPD.Response.Status = NanoHTTPD.Response.Status.OK) =
        NanoHTTPD.newFixedLengthResponse(
            status, "application/json; charset=utf-8",
            gson.toJson(linkedMapOf("code" to code, "msg" to msg, "data" to data)),
        )

    private fun text(status: NanoHTTPD.Response.Status, s: String) =
        NanoHTTPD.newFixedLengthResponse(status, "text/plain; charset=utf-8", s)

    private fun bytesResponse(bytes: ByteArray, type: String) =
        NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, type, ByteArrayInputStream(bytes), bytes.size.toLong())

    companion object {
        const val DEVICE_INIT = "/user/auth/v1/device/init"
        const val DEVICE_CHALLENGE = "/user/auth/v1/device/challenge"
        const val DEVICE_SESSION = "/user/auth/v1/device/session"
        const val RISK_COLLECT = "/risk/collect"
        const val AFID_BIND = "/user/v1/user/afid/bind"
        const val FCM_BIND = "/user/v1/user/fcmToken/bind"
        const val ATTRIBUTION_UPLOAD = "/user/seo/v1/app/attribution/upload"
        const val LEGACY_FB = "/user/attribution/v1/legacy-user-fb"
        const val CONFIRM_FB = "/user/attribution/v1/confirm-user-fb"
        const val RESOURCE_UPGRADE = "/hall/resource/v1/resource-upgrade"
        /** Not named anywhere in the app's code: paths chosen by the stand-in. */
        const val GUEST_LOGIN = "/user/auth/v1/guest/login"
        const val DOMAIN_CONFIG = "/hall/domain/v1/config"
        const val HUMAN_VERIFICATION_REQUIRED = 1101
    }
}

internal fun parseObject(s: String): JsonObject? = try {
    JsonParser.parseString(s).takeIf(JsonElement::isJsonObject)?.asJsonObject
} catch (e: Exception) {
    null
}
