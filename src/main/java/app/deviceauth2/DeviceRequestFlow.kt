/*
 * Builds the device-auth init and challenge requests from a DeviceRegistration plus values read
 * from AppInfo. Each request is posted as JSON to its endpoint through JsonApi, and the wrapped
 * ApiResponse is returned without being inspected.
 */
package app.deviceauth2

import app.deviceinfo.AppInfo
import com.welvitra.come.api.deviceauth.DeviceChallengeRequest
import com.welvitra.come.api.deviceauth.DeviceChallengeResponse
import com.welvitra.come.api.deviceauth.DeviceInitRequest
import com.welvitra.come.api.deviceauth.DeviceInitResponse
import com.welvitra.come.model.ApiResponse
import network.JsonApi

class DeviceRequestFlow(private val registration: DeviceRegistration) {

    suspend fun initRequest(): ApiResponse<DeviceInitResponse> {
        // Arguments are positional and must follow the DeviceInitRequest constructor order; the
        // fourth is a fixed literal rather than a value read from AppInfo.
        val request = DeviceInitRequest(
            registration.deviceId,
            registration.installId,
            AppInfo.os,
            "android",
            AppInfo.versionName,
            registration.publicKey
        )
        return JsonApi.postJson("/user/auth/v1/device/init", request)
    }

    /**
     * The challenge request carries no public key, unlike init; the returned challenge is then signed
     * by DeviceSessionFlow.
     */
    suspend fun challengeRequest(): ApiResponse<DeviceChallengeResponse> {
        val request = DeviceChallengeRequest(
            registration.deviceId,
            registration.installId,
            AppInfo.versionName
        )
        return JsonApi.postJson("/user/auth/v1/device/challenge", request)
    }
}
