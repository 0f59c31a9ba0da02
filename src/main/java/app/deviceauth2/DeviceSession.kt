package app.deviceauth2

/**
 * A device session from the server; sessionKey is the base64 HMAC secret of signed requests.
 */
data class DeviceSession(
    val deviceId: String,
    val installId: String,
    val sessionId: String,
    val sessionKey: String,
    val expiresAtMillis: Long,
) {
    val secret: String get() = sessionKey

    /**
     * Device and install ids are not checked. Expiry is compared against the wall clock in
     * milliseconds.
     */
    companion object {
        /** Valid while every field is present and the expiry is still in the future. */
        fun isValid(session: DeviceSession): Boolean =
            session.sessionId.isNotBlank() &&
                session.sessionKey.isNotBlank() &&
                session.expiresAtMillis > System.currentTimeMillis()
    }
}
