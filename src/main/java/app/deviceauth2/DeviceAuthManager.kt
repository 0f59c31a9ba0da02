/*
 * Registers this device's public key with a server, obtains and reads back a device session, and
 * signs outgoing requests with that session's secret. `prepareRegistration` builds a
 * `DeviceRegistration` from the device id, install id and key pair. `registerDevice` sends it
 * unless the stored registration already matches, and `ensureSession` runs `EnsureSessionTask` on
 * the IO dispatcher under a timeout. Results, timeouts and failures are reported to analytics.
 * `currentSession` needs `initialize` to have set `appContext` first and returns null until then.
 * Network calls go through `callWithTiming` for logging and `unwrapResponse` for error checking.
 */
package app.deviceauth2

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import com.welvitra.come.api.deviceauth.DeviceChallengeResponse
import com.welvitra.come.model.ApiResponse

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

import app.deviceauth.DeviceAuthHelper
import app.deviceauth.DeviceKeyPairProvider
import app.user.DeviceIdProvider
import app.user.LaunchStepsTask
import app.deviceinfo.AppInfo
import app.bridge.Analytics
import app.stores.AppStores

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object DeviceAuthManager {
    @Volatile
    internal var appContext: Context? = null
    internal val lock = Mutex()
    internal val keyPairProvider = DeviceKeyPairProvider()
    internal val deviceRepository = DeviceAuthHelper
    internal val deviceEndpoints = setOf(
        "/user/auth/v1/device/init",
        "/user/auth/v1/device/challenge",
        "/user/auth/v1/device/session",
    )

    /**
     * Keeps only the application context, so the object holds no shorter-lived context. It starts
     * `LaunchStepsTask` on IO in the caller's scope and returns without waiting for it.
     */
    fun initialize(context: Context, scope: CoroutineScope) {
        appContext = context.applicationContext
        scope.launch(Dispatchers.IO, block = LaunchStepsTask(context, null, 2))
    }

    suspend fun prepareRegistration(): DeviceRegistration {
        // A null or blank id throws with reason legacy_device_id_not_ready, which `ensureSession`
        // recognises and logs at debug level instead of as a warning.
        val deviceId = DeviceIdProvider.getPrefixedDeviceId()?.takeIf { it.isNotBlank() }
            ?: throw DeviceAuthException("legacy_device_id_not_ready", "legacy device id is not ready")
        deviceRepository.syncDeviceId(deviceId)
        val installId = deviceRepository.getOrCreateInstallId()
        AppStores.secureStore.putString("device_auth_install_id", installId)
        // NO_WRAP gives a single-line Base64 string, the same encoding `currentSession` uses, so
        // stored and current keys compare as equal text.
        val publicKey = Base64.encodeToString(keyPairProvider.getKeyPair().public.encoded, Base64.NO_WRAP)
        return DeviceRegistration(deviceId, installId, publicKey)
    }

    suspend fun registerDevice(registration: DeviceRegistration, force: Boolean) {
        if (!force) {
            val deviceId = registration.deviceId
            val installId = registration.installId
            val prefStore = AppStores.secureStore
            val storedPublicKey = prefStore.getString("device_auth_public_key", null)
            val storedDeviceId = prefStore.getString("device_auth_registered_device_id", null)
            val storedInstallId = prefStore.getString("device_auth_registered_install_id", null)
            val matches = !storedPublicKey.isNullOrBlank() &&
                storedDeviceId == deviceId &&
                storedInstallId == installId
            // Skips the network call only when the stored key is non-blank and device id, install
            // id and key all match; passing force = true always re-registers.
            if (matches && storedPublicKey == registration.publicKey) return
        }

        // `callWithTiming` logs and rethrows any exception, so a failed call leaves out of this
        // method before anything is stored.
        val response = callWithTiming("device_init") { DeviceRequestFlow(registration).initRequest() }
        if (response.code != 0) {
            // Code 0 is success. Otherwise the server message is the reason, and if it is blank,
            // code 5 gives "device_auth_device_init_failed_5".
            val reason = response.msg.takeIf { it.isNotBlank() } ?: "device_auth_device_init_failed_${response.code}"
            throw DeviceAuthException(
                reason = reason,
                detail = "device_init failed: code=${response.code} msg=${response.msg}",
            )
        }
        // The registration is stored only after the server accepts it, which lets the next
        // non-forced call with the same values return early.
        deviceRepository.storeRegistration(registration.deviceId, registration.installId, registration.publicKey)
    }

    suspend fun requestChallenge(registration: DeviceRegistration): DeviceChallengeResponse {
        val response = callWithTiming("device_challenge") { DeviceRequestFlow(registration).challengeRequest() }
        // This throws unless the code is 0 and data is non-null.
        return unwrapResponse(response, "device_challenge")
    }

    /**
     * Returns null instead of throwing on timeout or failure; only cancellation propagates. With
     * the default 3500 ms, a task still running at that point makes `withTimeoutOrNull` yield
     * null, reported as timeout/device_auth_timeout. A task that itself returns null is reported
     * the same way.
     */
    suspend fun ensureSession(context: Context, timeoutMs: Long = 3500L, force: Boolean = false): DeviceSession? {
        val started = SystemClock.elapsedRealtime()
        try {
            val session = withTimeoutOrNull(timeoutMs) {
                withContext(Dispatchers.IO, EnsureSessionTask(context, force, null))
            }
            val durationMs = SystemClock.elapsedRealtime() - started
            if (session == null) {
                reportSessionResult(durationMs, timeoutMs, "timeout", "device_auth_timeout")
                Log.w("DeviceAuth", "ensure session timeout durationMs=$durationMs timeoutMs=$timeoutMs")
                return session
            }
            reportSessionResult(durationMs, timeoutMs, "success", "ok")
            Log.i("DeviceAuth", "ensure session success durationMs=$durationMs timeoutMs=$timeoutMs")
            return session
        } catch (throwable: Throwable) {
            // A cancelled caller stops here rather than going on with a null session.
            if (throwable is CancellationException) throw throwable
            val durationMs = SystemClock.elapsedRealtime() - started
            // This case only lowers the log level; it is still reported below as a failure with
            // that reason.
            if ((throwable as? DeviceAuthException)?.reason == "legacy_device_id_not_ready") {
                Log.d("DeviceAuth", "legacy device id is not ready, skip device auth warmup")
            } else {
                Log.w(
                    "DeviceAuth",
                    "ensure session failed durationMs=$durationMs reason=${errorReason(throwable)}",
                    throwable,
                )
            }
            reportSessionResult(durationMs, timeoutMs, "failure", errorReason(throwable))
            return null
        }
    }

    suspend fun clearAuthState() {
        // Key deletion errors are swallowed so the stored session and registration are cleared
        // even when the key store fails.
        runCatching {
            keyPairProvider.deleteKeyPair()
        }
        deviceRepository.clearSession()
        deviceRepository.clearRegistered()
    }

    fun currentSession(): DeviceSession? {
        val ctx = appContext ?: return null
        appContext = ctx.applicationContext

        val currentDeviceId = DeviceIdProvider.getPrefixedDeviceId()?.takeIf { it.isNotBlank() } ?: return null

        // 读取时校验设备，切设备时不读取旧会话。
        val prefStore = AppStores.secureStore
        val storedDeviceId = prefStore.getString("device_auth_device_id", null)
            ?.takeIf { it.isNotBlank() }
        // A missing stored id does not block the read; only a stored id that differs from the
        // current one does.
        if (storedDeviceId != null && storedDeviceId != currentDeviceId) return null

        // This may create and persist a new install id, so a fresh one will not match a previously
        // saved session.
        val currentInstallId = deviceRepository.getOrCreateInstallId()
        val currentPublicKey = Base64.encodeToString(keyPairProvider.getKeyPair().public.encoded, Base64.NO_WRAP)
        val session = deviceRepository.loadSession(
            deviceId = currentDeviceId,
            installId = currentInstallId,
            publicKey = currentPublicKey,
        )
        // A loaded session is returned only if `DeviceSession.isValid` accepts it.
        return session?.takeIf { DeviceSession.isValid(it) }
    }

    /**
     * Duration uses `elapsedRealtime`, so wall-clock changes do not skew it. `runCatching` also
     * catches `CancellationException`, logs it as a failure, and `getOrThrow` then rethrows it
     * unchanged.
     */
    suspend fun <T> callWithTiming(operation: String, action: suspend () -> T): T {
        val started = SystemClock.elapsedRealtime()
        return runCatching { action() }
            .onSuccess {
                Log.i("DeviceAuth", "$operation success durationMs=${SystemClock.elapsedRealtime() - started}")
            }
            .onFailure { throwable: Throwable ->
                Log.w(
                    "DeviceAuth",
                    "$operation failed durationMs=${SystemClock.elapsedRealtime() - started} reason=${errorReason(throwable)}",
                    throwable,
                )
            }
            .getOrThrow()
    }

    fun <T> unwrapResponse(response: ApiResponse<T>, operation: String): T {
        if (response.code != 0 || response.data == null) {
            // For example, operation "device_challenge" with code 3 and a blank message yields
            // "device_auth_device_challenge_failed_3".
            val reason = response.msg.takeIf { it.isNotBlank() } ?: "device_auth_${operation}_failed_${response.code}"
            throw DeviceAuthException(
                reason = reason,
                detail = "$operation failed: code=${response.code} msg=${response.msg}",
            )
        }
        return response.data
    }

    /**
     * The signature covers six newline-joined fields in this order: method, path, body text,
     * timestamp, nonce and body hash. The server side must rebuild the same string to verify it.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun buildSignedHeaders(
        session: DeviceSession,
        method: String,
        path: String,
        body: String?,
        bodyBytes: ByteArray,
    ): Map<String, String> {
        // Timestamp in whole seconds since the epoch; the nonce is the 32 hex characters of a
        // random UUID.
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // Lowercase hex SHA-256 of the raw body bytes, always 64 characters, and also sent as its
        // own header.
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(bodyBytes)
            .joinToString("") { "%02x".format(it) }

        // 规范化请求串，用会话密钥做 HmacSHA256 签名。
        val canonical = listOf(
            method.uppercase(Locale.US),
            path,
            body ?: "",
            timestamp,
            nonce,
            bodyHash,
        ).joinToString("\n")

        // Whitespace is stripped so a secret stored with line breaks still decodes; otherwise
        // malformed Base64 makes decode throw `IllegalArgumentException`.
        val rawSecret = session.secret.replace("\\s+".toRegex(), "")
        val secret = Base64.decode(rawSecret, Base64.DEFAULT)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        val signature = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        return mapOf(
            "X-Device-Session-Id" to session.sessionId,
            "X-Device-Timestamp" to timestamp,
            "X-Device-Nonce" to nonce,
            "X-Device-Body-SHA256" to bodyHash,
            "X-Device-Signature" to signature,
        )
    }

    /**
     * Falls back to the exception's simple class name, and to "unknown_error" when that name is
     * blank, as it is for anonymous classes.
     */
    fun errorReason(throwable: Throwable): String {
        return (throwable as? DeviceAuthException)?.reason
            ?: throwable.javaClass.simpleName.takeIf { it.isNotBlank() }
            ?: "unknown_error"
    }

    /**
     * Every event is sent as device_auth_session_result with channel "normal" and the app's
     * application id.
     */
    private fun reportSessionResult(durationMs: Long, timeoutMs: Long, result: String, reason: String) {
        val payload = JSONObject().apply {
            put("result", result)
            put("reason", reason)
            put("duration_ms", durationMs)
            put("timeout_ms", timeoutMs)
            put("channel", "normal")
            put("application_id", AppInfo.applicationId)
        }
        Analytics.track("device_auth_session_result", payload)
    }

}
