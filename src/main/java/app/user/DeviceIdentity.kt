/*
 * Pairs the raw device id with its COME_DEVICE_-prefixed form and first-launch flag.
 */
package app.user

data class DeviceIdentity(
    val rawDeviceId: String,
    val deviceId: String,
    val isFirstLaunch: Boolean,
)
