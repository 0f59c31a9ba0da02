package app.deviceauth2

import app.deviceinfo.AppInfo
import com.welvitra.come.api.deviceauth.DeviceChallengeRequest
import com.welvitra.come.api.deviceauth.DeviceChallengeResponse
import com.welvitra.come.api.deviceauth.DeviceInitRequest
import com.welvitra.come.api.deviceauth.DeviceInitResponse
import com.welvitra.come.model.ApiResponse
import network.UserApi

class DeviceRequestFlow(private val config: DeviceConfig) {

    /**
     * The second platform field is always "android", while the OS value comes from AppInfo.
     */
    suspend fun initRequest(): ApiResponse<DeviceInitResponse> {
        val request = DeviceInitRequest(
            config.appId,
            config.deviceId,
            AppInfo.os,
            "android",
            AppInfo.appVersion,
            config.channel
        )
        return UserApi.postJson("/user/auth/v1/device/init", request)
    }

    /**
     * The challenge request carries no channel, unlike init; the returned challenge is then signed
     * by DeviceSessionFlow.
     */
    suspend fun challengeRequest(): ApiResponse<DeviceChallengeResponse> {
        val request = DeviceChallengeRequest(
            config.appId,
            config.deviceId,
            AppInfo.appVersion
        )
        return UserApi.postJson("/user/auth/v1/device/challenge", request)
    }
}
