package com.welvitra.come.api.deviceauth

/** Body of /user/auth/v1/device/init. */
data class DeviceInitRequest(
    val deviceId: String,
    val installId: String,
    val os: String,
    val platform: String,
    val appVersion: String,
    val publicKey: String,
)

/** Data of the device init response; the caller reads only the envelope's code and msg. */
class DeviceInitResponse

/** Body of /user/auth/v1/device/challenge. */
data class DeviceChallengeRequest(
    val deviceId: String,
    val installId: String,
    val appVersion: String,
)

/**
 * challengeId and challenge are sent back unchanged in DeviceSessionRequest.
 */
data class DeviceChallengeResponse(
    val challengeId: String,
    val challenge: String,
)

/** Body of /user/auth/v1/device/session; timestamp is in seconds, signature is base64 ECDSA. */
data class DeviceSessionRequest(
    val deviceId: String,
    val installId: String,
    val challengeId: String,
    val challenge: String,
    val timestamp: Long,
    val signature: String,
)

/** sessionKey is the base64 HMAC secret; expiresIn is in seconds. */
data class DeviceSessionResponse(
    val deviceSessionId: String,
    val sessionKey: String,
    val expiresIn: Long,
)
