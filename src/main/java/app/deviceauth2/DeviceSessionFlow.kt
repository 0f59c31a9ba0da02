/*
 * Obtains a challenge, signs a string built from the ids, the challenge and a timestamp in
 * seconds, and exchanges the signature for a session. The request carries the same timestamp value
 * that was signed. The session is stored only after unwrapResponse returns.
 */
package app.deviceauth2

import android.util.Log
import com.welvitra.come.api.deviceauth.DeviceSessionRequest
import com.welvitra.come.api.deviceauth.DeviceSessionResponse
import network.JsonApi

/**
 * Executes challenge-sign-session flow and persists DeviceSession.
 */
class DeviceSessionFlow(private val registration: DeviceRegistration) {

    suspend fun run(): DeviceSession {
        val challenge = DeviceAuthManager.requestChallenge(registration)
        val timestamp = System.currentTimeMillis() / 1000L
        // Plain concatenation with no separators; for example, ids "d1" and "i1", challenge "c"
        // and timestamp 1700 give "d1i1c1700".
        val payload = registration.deviceId + registration.installId + challenge.challenge + timestamp
        val signature = DeviceAuthManager.callWithTiming("device_sign_challenge") {
            PayloadSigner(payload).sign()
        }
        val sessionHttpResponse = DeviceAuthManager.callWithTiming("device_session") {
            val sessionRequest = DeviceSessionRequest(
                registration.deviceId,
                registration.installId,
                challenge.challengeId,
                challenge.challenge,
                timestamp,
                signature
            )
            JsonApi.postJson<DeviceSessionRequest, DeviceSessionResponse>(
                "/user/auth/v1/device/session",
                sessionRequest
            )
        }
        val sessionResponse = DeviceAuthManager.unwrapResponse(sessionHttpResponse, "device_session")
        // Expiry is an absolute epoch-millisecond deadline: an expiresIn of 3600 gives the current
        // time plus 3,600,000 ms.
        val session = DeviceSession(
            registration.deviceId,
            registration.installId,
            sessionResponse.deviceSessionId,
            sessionResponse.sessionKey,
            System.currentTimeMillis() + sessionResponse.expiresIn * 1000L
        )
        DeviceAuthManager.deviceRepository.storeSession(session, registration.publicKey)
        Log.i(
            "DeviceAuth",
            "device session ready expiresIn=${sessionResponse.expiresIn} channel=normal"
        )
        return session
    }
}
