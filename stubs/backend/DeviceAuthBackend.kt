// Stand-in for the app's backend server: device auth (init, challenge, session) and signed-header checks.
package stubs.backend

import com.google.gson.JsonObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Error codes the device-auth endpoints answer with (0 is success). */
object DeviceAuthCodes {
    const val BAD_REQUEST = 1001
    const val INVALID_PUBLIC_KEY = 1002
    const val DEVICE_NOT_REGISTERED = 1003
    const val APP_ID_MISMATCH = 1004
    const val CHALLENGE_NOT_FOUND = 1005
    const val CHALLENGE_USED = 1006
    const val CHALLENGE_EXPIRED = 1007
    const val TIMESTAMP_OUT_OF_RANGE = 1008
    const val INVALID_SIGNATURE = 1009
}

class DeviceRegistration(
    val appId: String,
    val deviceId: String,
    val installId: String,
    val publicKeyBase64: String,
    val publicKey: PublicKey,
    val registeredAtMillis: Long,
)

class DeviceChallenge(
    val challengeId: String,
    val challenge: String,
    val appId: String,
    val deviceId: String,
    val expiresAtMillis: Long,
    @Volatile var used: Boolean = false,
)

class DeviceSessionRecord(
    val sessionId: String,
    val appId: String,
    val deviceId: String,
    val installId: String,
    val sessionKeyBase64: String,
    val expiresAtMillis: Long,
    val usedNonces: MutableSet<String> = ConcurrentHashMap.newKeySet(),
)

/** Thrown by the handlers below; becomes an envelope with a non-zero code. */
class ApiError(val code: Int, message: String) : Exception(message)

/**
 * Device-auth state and rules. Time comes from [clock] (epoch millis) so tests can move it.
 */
class DeviceAuthBackend(private val clock: () -> Long) {
    var challengeTtlSeconds: Long = 300
    var sessionTtlSeconds: Long = 3600
    /** Allowed distance between a client timestamp (seconds) and the server clock. */
    var timestampSkewSeconds: Long = 300

    private val random = SecureRandom()
    val registrations = ConcurrentHashMap<String, DeviceRegistration>()
    val challenges = ConcurrentHashMap<String, DeviceChallenge>()
    val sessions = ConcurrentHashMap<String, DeviceSessionRecord>()

    /** POST /user/auth/v1/device/init */
    fun init(body: JsonObject): Map<String, Any?> {
        val deviceId = body.str("deviceId", "device_id") ?: throw ApiError(DeviceAuthCodes.BAD_REQUEST, "deviceId is required")
        val appId = body.str("appId", "app_id").orEmpty()
        val installId = body.str("installId", "install_id").orEmpty()
        val keyB64 = body.str("publicKey", "public_key") ?: throw ApiError(DeviceAuthCodes.BAD_REQUEST, "publicKey is required")
        val key = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decodeBase64(keyB64)))
        } catch (e: Exception) {
            throw ApiError(DeviceAuthCodes.INVALID_PUBLIC_KEY, "invalid public key")
        }
        val previous = registrations[deviceId]
        registrations[deviceId] = DeviceRegistration(appId, deviceId, installId, keyB64, key, clock())
        // A new key makes the challenges issued for the old one worthless.
        if (previous != null && previous.publicKeyBase64 != keyB64) {
            challenges.values.removeIf { it.deviceId == deviceId }
        }
        return linkedMapOf("deviceId" to deviceId, "installId" to installId, "registered" to true)
    }

    /** POST /user/auth/v1/device/challenge */
    fun challenge(body: JsonObject): Map<String, Any?> {
        val deviceId = body.str("deviceId", "device_id") ?: throw ApiError(DeviceAuthCodes.BAD_REQUEST, "deviceId is required")
        val appId = body.str("appId", "app_id").orEmpty()
        val reg = registrations[deviceId] ?: throw ApiError(DeviceAuthCodes.DEVICE_NOT_REGISTERED, "device not registered")
        if (reg.appId.isNotEmpty() && appId.isNotEmpty() && reg.appId != appId) {
            throw ApiError(DeviceAuthCodes.APP_ID_MISMATCH, "appId does not match registration")
        }
        val ch = DeviceChallenge(
            challengeId = "ch_" + randomHex(16),
            challenge = randomHex(32),
            appId = appId.ifEmpty { reg.appId },
            deviceId = deviceId,
            expiresAtMillis = clock() + challengeTtlSeconds * 1000,
        )
        challenges[ch.challengeId] = ch
        return linkedMapOf("challengeId" to ch.challengeId, "challenge" to ch.challenge, "expiresIn" to challengeTtlSeconds)
    }

    /**
     * POST /user/auth/v1/device/session. The signed payload is
     * deviceId + installId + challenge + timestamp (no separators, timestamp in decimal seconds),
     * UTF-8, SHA256withECDSA, signature in standard base64; all four values are the request's own.
     */
    fun session(body: JsonObject): Map<String, Any?> {
        val appId = body.str("appId", "app_id").orEmpty()
        val installId = body.str("installId", "install_id").orEmpty()
        val deviceId = body.str("deviceId", "device_id") ?: throw ApiError(DeviceAuthCodes.BAD_REQUEST, "deviceId is required")
        val challengeId = body.str("challengeId", "challenge_id")
        val challengeValue = body.str("challenge")
        val timestamp = body.long("timestamp") ?: throw ApiError(DeviceAuthCodes.BAD_REQUEST, "timestamp is required")
        val signatureB64 = body.str("signature") ?: throw ApiError(DeviceAuthCodes.BAD_REQUEST, "signature is required")
        val reg = registrations[deviceId] ?: throw ApiError(DeviceAuthCodes.DEVICE_NOT_REGISTERED, "device not registered")

        val ch = synchronized(challenges) {
            val found = when {
                challengeId != null -> challenges[challengeId]
                challengeValue != null -> challenges.values.firstOrNull { it.challenge == challengeValue }
                else -> throw ApiError(DeviceAuthCodes.BAD_REQUEST, "challengeId or challenge is required")
            } ?: throw ApiError(DeviceAuthCodes.CHALLENGE_NOT_FOUND, "challenge not found")
            if (found.used) throw ApiError(DeviceAuthCodes.CHALLENGE_USED, "challenge already used")
            // Any attempt burns the challenge, successful or not.
            found.used = true
            found
        }
        if (ch.deviceId != deviceId || (challengeValue != null && challengeValue != ch.challenge)) {
            throw ApiError(DeviceAuthCodes.CHALLENGE_NOT_FOUND, "challenge not issued to this device")
        }
        if (clock() > ch.expiresAtMillis) throw ApiError(DeviceAuthCodes.CHALLENGE_EXPIRED, "challenge expired")
        if (Math.abs(clock() / 1000 - timestamp) > timestampSkewSeconds) {
            throw ApiError(DeviceAuthCodes.TIMESTAMP_OUT_OF_RANGE, "timestamp out of range")
        }
        val payload = deviceId + installId + (challengeValue ?: ch.challenge) + timestamp
        val ok = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(reg.publicKey)
                update(payload.toByteArray(Charsets.UTF_8))
                verify(decodeBase64(signatureB64))
            }
        } catch (e: Exception) {
            false
        }
        if (!ok) throw ApiError(DeviceAuthCodes.INVALID_SIGNATURE, "invalid signature")

        val key = ByteArray(32).also { random.nextBytes(it) }
        val rec = DeviceSessionRecord(
            sessionId = "ds_" + randomHex(16),
            appId = appId,
            deviceId = deviceId,
            installId = reg.installId,
            sessionKeyBase64 = Base64.getEncoder().encodeToString(key),
            expiresAtMillis = clock() + sessionTtlSeconds * 1000,
        )
        sessions[rec.sessionId] = rec
        return linkedMapOf(
            "deviceSessionId" to rec.sessionId,
            "sessionKey" to rec.sessionKeyBase64,
            "expiresIn" to sessionTtlSeconds,
        )
    }

    /**
     * Checks X-Device-* headers the way DeviceAuthManager.buildSignedHeaders makes them. Returns null
     * when valid, else the reason. Canonical string: METHOD(upper)\npath\nbody\ntimestamp\nnonce\nbodyHash;
     * signature = lowercase hex HmacSHA256(canonical UTF-8) keyed with the base64-decoded session key;
     * bodyHash = lowercase hex SHA-256 of the body bytes. A nonce is accepted once per session.
     */
    fun checkSignedHeaders(
        method: String,
        path: String,
        body: String?,
        headers: Map<String, String>,
        bodyBytes: ByteArray = (body ?: "").toByteArray(Charsets.UTF_8),
        consumeNonce: Boolean = true,
    ): String? {
        val h = headers.entries.associate { it.key.lowercase() to it.value }
        val sessionId = h["x-device-session-id"] ?: return "missing_session_id"
        val ts = h["x-device-timestamp"] ?: return "missing_timestamp"
        val nonce = h["x-device-nonce"]?.takeIf { it.isNotBlank() } ?: return "missing_nonce"
        val bodyHash = h["x-device-body-sha256"] ?: return "missing_body_hash"
        val signature = h["x-device-signature"] ?: return "missing_signature"
        val session = sessions[sessionId] ?: return "unknown_session"
        if (clock() > session.expiresAtMillis) return "session_expired"
        val tsSeconds = ts.toLongOrNull() ?: return "bad_timestamp"
        if (Math.abs(clock() / 1000 - tsSeconds) > timestampSkewSeconds) return "timestamp_out_of_range"
        if (!bodyHash.equals(hex(MessageDigest.getInstance("SHA-256").digest(bodyBytes)), ignoreCase = true)) {
            return "body_hash_mismatch"
        }
        val canonical = listOf(method.uppercase(), path, body ?: "", ts, nonce, bodyHash).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(decodeBase64(session.sessionKeyBase64), "HmacSHA256"))
        val expected = hex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
        if (!MessageDigest.isEqual(expected.toByteArray(), signature.lowercase().toByteArray())) return "bad_signature"
        if (consumeNonce && !session.usedNonces.add(nonce)) return "nonce_replayed"
        if (!consumeNonce && nonce in session.usedNonces) return "nonce_replayed"
        return null
    }

    fun clear() {
        registrations.clear(); challenges.clear(); sessions.clear()
    }

    private fun randomHex(bytes: Int) = hex(ByteArray(bytes).also { random.nextBytes(it) })
}

internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

/** Standard base64, whitespace and line breaks tolerated (Android Base64.DEFAULT wraps lines). */
internal fun decodeBase64(s: String): ByteArray = Base64.getMimeDecoder().decode(s)

internal fun JsonObject.str(vararg names: String): String? {
    for (n in names) {
        val e = get(n) ?: continue
        if (e.isJsonPrimitive) return e.asString.takeIf { it.isNotBlank() }
    }
    return null
}

internal fun JsonObject.long(vararg names: String): Long? {
    for (n in names) {
        val e = get(n) ?: continue
        if (e.isJsonPrimitive) return e.asString.trim().toLongOrNull() ?: e.asString.trim().toDoubleOrNull()?.toLong()
    }
    return null
}
